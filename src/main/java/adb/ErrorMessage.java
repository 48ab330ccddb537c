package adb;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A message for the user about the USB link: its level says how it is shown (a toast for INFO and
 * WARNING, a dialog that ends the mirror for CRITICAL).
 */
public class ErrorMessage {

    public enum Level {
        INFO,
        WARNING,
        CRITICAL
    }

    private static final AtomicLong nextId = new AtomicLong();

    private final long id = nextId.incrementAndGet();
    private final Level level;
    private final String title;
    private final String message;

    public ErrorMessage(Level level, String title, String message) {
        this.level = level;
        this.title = title;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
