package app.device.connection;

public class PacketHeader {
    private int id;
    private boolean last;

    PacketHeader(byte raw) {
        this.id = raw & 0x7F;
        this.last = (raw & (byte)0x80) == (byte)0x80;
    }

    PacketHeader(int id, boolean last) {
        if (id < 0 || id > 0x7F) {
            throw new IllegalArgumentException("invalid id value");
        }
        this.id = id;
        this.last = last;
    }

    public int getId() {
        return id;
    }

    boolean isLast() {
        return last;
    }

    byte toByte() {
        return (byte)(id + ((last ? 1 : 0) << 7));
    }
}
