/*
 * Models one stored device: a required UUID and secret key, plus a database id, name and type that
 * fromCursor fills from a table row. Equality and hashing use only the UUID, so the same device
 * loaded twice compares equal whatever its id. buildPayload formats a UUID, the local Bluetooth
 * adapter name and a key into one string.
 */
package app.device.connection;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;

import java.net.URLEncoder;
import java.util.UUID;

public class Device {

	private UUID uid;
	private String secretKey;
	private Long id;
	private String name;
	private String type;

	public Device(UUID uid, String key) {
		setUid(uid);
		setSecretKey(key);
	}

	/**
	 * Leaves every field unset; fromCursor fills them through the setters.
	 */
	Device() {}

	/**
	 * The cursor must be positioned on a row that has the _id, uid, name, type and seckey columns.
	 * A uid that is not a valid UUID throws, and so does a null seckey.
	 */
	static Device fromCursor(Cursor c) {
		Device d = new Device();
		d.setId(c.getLong(c.getColumnIndex("_id")));
		d.setUid(UUID.fromString(c.getString(c.getColumnIndex("uid"))));
		d.setName(c.getString(c.getColumnIndex("name")));
		d.setType(c.getString(c.getColumnIndex("type")));
		d.setSecretKey(c.getString(c.getColumnIndex("seckey")));
		return d;
	}

	/**
	 * When the adapter reports no name, "Android" is used. The name is URL-encoded before it is
	 * placed between the uid and the key.
	 */
	public static String buildPayload(UUID uid, String key) {
        String appName = BluetoothAdapter.getDefaultAdapter().getName();
        if (appName == null) {
            appName = "Android";
        }

        return String.format("VUZIX:U:%s;N:%s;K:%s;;", uid.toString(),
                URLEncoder.encode(appName), key);
    }

	public Long getId() {
		return id;
	}

	String getSecretKey() {
		return secretKey;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Only uid is compared, so two objects with different ids or names are still equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || Device.class != obj.getClass())
			return false;
		Device device = (Device) obj;

		if (uid != null ? !uid.equals(device.uid) : device.uid != null)
			return false;

		return true;
	}

	public UUID getUid() {
		return uid;
	}

	void setId(Long id) {
		this.id = id;
	}

	/**
	 * Null is rejected here, so every Device built through the public constructor or fromCursor
	 * holds a key.
	 */
	void setSecretKey(String secretKey) {
		if (secretKey == null) {
			throw new IllegalArgumentException("key cannot be null");
		}

		this.secretKey = secretKey;
	}

	@Override
	public int hashCode() {
		return uid != null ? uid.hashCode() : 0;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	void setUid(UUID uid) {
		if (uid == null) {
			throw new IllegalArgumentException("uid cannot be null");
		}

		this.uid = uid;
	}

	@Override
	public String toString() {
		return "Device{" + "id=" + id + ", uid=" + uid + ", name='" + name +
		               '\'' + ", key='" + secretKey + '\'' + '}';
	}
}
