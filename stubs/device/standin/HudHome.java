package standin;

import android.content.Intent;
import android.os.Bundle;

import app.device.connection.Glasses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in glasses, home app part (the notifications shown on the glasses): keeps each phone
 * notification it gets by key, an ongoing one's changed extras merged into what it holds, drops
 * it on CLEAR_NOTIFICATION, keeps the app icons it was sent and lists them in its APP_ICON_LIST
 * answer; a run sends CLEAR_NOTIFICATION and NOTIFICATION_ACTION (with a reply text) from it.
 */
public class HudHome {
    public static final String NOTIFICATION = "com.dalvefen.hud.home.NOTIFICATION";
    public static final String CLEAR_NOTIFICATION = "com.dalvefen.hud.home.CLEAR_NOTIFICATION";
    public static final String NOTIFICATION_ACTION = "com.dalvefen.hud.home.NOTIFICATION_ACTION";
    public static final String APP_ICON_LIST = "com.dalvefen.hud.home.APP_ICON_LIST";
    public static final String HOME_PACKAGE = "com.dalvefen.hud.home";

    private final Glasses glasses;
    private final Map<String, Bundle> shown = new LinkedHashMap<>();
    private final Set<String> icons = new HashSet<>();

    public HudHome(Glasses glasses) {
        this.glasses = glasses;
        glasses.on(NOTIFICATION, this::onNotification);
        glasses.on(CLEAR_NOTIFICATION, intent -> {
            synchronized (this) {
                return new Glasses.Result(shown.remove(intent.getStringExtra("notif_key")) != null ? 1 : 0);
            }
        });
        glasses.on(APP_ICON_LIST, intent -> {
            Intent answer = new Intent(APP_ICON_LIST);
            synchronized (this) {
                answer.putExtra("icon_list", icons.toArray(new String[0]));
            }
            answer.putExtra(Glasses.EXTRA_SENDING_PACKAGE, HOME_PACKAGE);
            return new Glasses.Result(glasses.broadcast(answer) ? 1 : 0);
        });
    }

    private synchronized Glasses.Result onNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        String key = extras == null ? null : extras.getString("notif_key");
        if (key == null) {
            return new Glasses.Result(0);
        }
        Bundle held = shown.get(key);
        if (held == null) {
            held = new Bundle();
            shown.put(key, held);
        }
        held.putAll(extras);
        if (extras.containsKey("app_icon")) {
            icons.add(extras.getString("package"));
        }
        return new Glasses.Result(1);
    }

    /** The notifications on the glasses now, by key, with all the extras they got. */
    public synchronized Map<String, Bundle> shown() {
        return new LinkedHashMap<>(shown);
    }

    /** The keys of the notifications on the glasses now, in the order they came. */
    public synchronized ArrayList<String> keys() {
        return new ArrayList<>(shown.keySet());
    }

    /** The user dismissed a notification on the glasses (no key: all of them). */
    public boolean clear(String key) {
        synchronized (this) {
            if (key == null) {
                shown.clear();
            } else {
                shown.remove(key);
            }
        }
        Intent intent = new Intent(CLEAR_NOTIFICATION);
        intent.putExtra("notif_key", key);
        intent.putExtra(Glasses.EXTRA_SENDING_PACKAGE, HOME_PACKAGE);
        return glasses.broadcast(intent);
    }

    /**
     * The user picked an action on the glasses: -1 the notification itself, else the action's
     * index; with a reply, the text goes under the action's reply key the glasses were sent.
     */
    public boolean action(String key, int index, String reply) {
        Intent intent = new Intent(NOTIFICATION_ACTION);
        intent.putExtra("notif_key", key);
        intent.putExtra("action_index", index);
        if (reply != null) {
            Bundle held;
            synchronized (this) {
                held = shown.get(key);
            }
            intent.putExtra("result_key", held == null ? null : held.getString("action_result_key_" + index));
            intent.putExtra("remote_data", reply);
        }
        intent.putExtra(Glasses.EXTRA_SENDING_PACKAGE, HOME_PACKAGE);
        return glasses.broadcast(intent);
    }
}
