/*
 * Client-side access to the devices content provider. add, update, remove and the find methods
 * turn Device objects into provider rows and back, and keep each Device's id in step with its row.
 * The remaining methods reach the live connections through the input sub-URI or the provider's
 * call methods.
 */
package app.device.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.device.connection.ConnectivityContract.Devices;

import java.util.ArrayList;
import java.util.List;

public class DeviceStore {

	private Context context;

	public DeviceStore(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		// The application context is kept, so this store does not hold on to a shorter-lived
		// context passed in.
		this.context = context.getApplicationContext();
	}

	/**
	 * The device must not have an id yet. On success the new row id is parsed from the returned
	 * URI and stored on the device, so a later add of the same object throws.
	 */
	public boolean add(Device d) {
		if (d.getId() != null) {
			throw new IllegalArgumentException("device already in database");
		}

		ContentValues values = newValues();
		values.put("uid", d.getUid().toString());
		values.put("name", d.getName());
		values.put("type", d.getType());
		values.put("seckey", d.getSecretKey());

		Uri uri = context.getContentResolver().insert(Devices.devicesUri,
		                                               values);
		if (uri != null) {
			d.setId(Long.parseLong(uri.getLastPathSegment(), 10));
			return true;
		}

		return false;
	}

	/**
	 * Goes through the provider's call method and applies the flag to every registered connection.
	 */
	public void setCompressionEnabled(boolean enabled) {
		Bundle extras = new Bundle();
		extras.putBoolean("compression", enabled);
		context.getContentResolver()
		       .call(Devices.devicesUri, "enableCompression", null, extras);
	}

	/**
	 * Returns null when no row has that id or when the provider gives no cursor.
	 */
	public Device findById(long id) {
		Uri uri = Uri.withAppendedPath(Devices.devicesUri,
		                               String.valueOf(id));
		Cursor c = context.getContentResolver()
		                  .query(uri, null, null, null, null);
		Device d = null;
		if (c != null) {
			if (c.moveToNext()) {
				d = Device.fromCursor(c);
			}
			c.close();
		}

		return d;
	}

	public List<Device> findAll() {
		List<Device> result = new ArrayList<>();
		Cursor c = context.getContentResolver()
		                  .query(Devices.devicesUri, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				result.add(Device.fromCursor(c));
			}
			c.close();
		}

		return result;
	}

	/**
	 * Reads the provider's one-column input cursor. The result is true only when a row exists and
	 * its value is nonzero, which the provider sets from the connection's bonding requirement.
	 */
	public boolean hasInputData(long deviceId) {
		Uri uri =
				Uri.withAppendedPath(Devices.devicesUri, String.valueOf(deviceId));
		uri = Uri.withAppendedPath(uri, "input");

		Cursor c = context.getContentResolver()
		                  .query(uri, null, null, null, null);
		boolean result = false;
		if (c != null) {
			if (c.moveToFirst() && c.getInt(0) != 0) {
				result = true;
			}
			c.close();
		}

		return result;
	}

	/**
	 * add and update obtain their ContentValues through this method.
	 */
	ContentValues newValues() {
		return new ContentValues();
	}

	/**
	 * The id is cleared only when a row was actually deleted, so the device can then be added
	 * again.
	 */
	public boolean remove(Device d) {
		if (d.getId() == null) {
			throw new IllegalArgumentException("device not in database");
		}

		Uri uri = Uri.withAppendedPath(Devices.devicesUri, d.getId().toString());
		int rowsDeleted = context.getContentResolver()
		                         .delete(uri, null, null);
		if (rowsDeleted > 0) {
			d.setId(null);
			return true;
		}

		return false;
	}

	public void resetConnection() {
		context.getContentResolver()
		       .call(Devices.devicesUri, "resetConnection", null, null);
	}

	/**
	 * The provider passes the bytes to the matching connection and stores nothing. An unknown id
	 * is ignored there.
	 */
	public void writeInput(long deviceId, byte[] data) {
		Uri uri =
				Uri.withAppendedPath(Devices.devicesUri, String.valueOf(deviceId));
		uri = Uri.withAppendedPath(uri, "input");
		ContentValues values = new ContentValues();
		values.put("data", data);
		context.getContentResolver().insert(uri, values);
	}

	/**
	 * Only name and type are sent; the provider also strips uid and seckey on this path. The
	 * result is false when no row has the device's id.
	 */
	public boolean update(Device d) {
		if (d.getId() == null) {
			throw new IllegalArgumentException("device not in database");
		}

		ContentValues values = newValues();
		values.put("name", d.getName());
		values.put("type", d.getType());

		Uri uri = Uri.withAppendedPath(Devices.devicesUri, d.getId().toString());
		int rowsUpdated = context.getContentResolver()
		                          .update(uri, values, null, null);
		if (rowsUpdated > 0) {
			return true;
		}

		return false;
	}
}
