/*
 * One-byte chunk header: the low 7 bits hold an id from 0 to 127, and the top bit is set when more
 * chunks follow; id 5 with more gives 0x85.
 */
package app.device.connection;

public class PacketHeader {
    private int id;
    private boolean more;

    PacketHeader(byte raw) {
        this.id = raw & 0x7F;
        this.more = (raw & (byte)0x80) == (byte)0x80;
    }

    PacketHeader(int id, boolean more) {
        if (id < 0 || id > 0x7F) {
            throw new IllegalArgumentException("invalid id value");
        }
        this.id = id;
        this.more = more;
    }

    public int getId() {
        return id;
    }

    boolean hasMore() {
        return more;
    }

    byte toByte() {
        return (byte)(id + ((more ? 1 : 0) << 7));
    }
}
