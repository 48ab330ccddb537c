/*
 * Serves a SQLite devices table and the live connections of a DeviceManager under one authority.
 * query, insert, update, delete and getType route URIs through the shared matcher: codes 1 and 2
 * use the table, while codes 3 and 4 read from or feed a registry connection. call dispatches by
 * name, through reflection, to public methods that take a String and a Bundle and return a Bundle,
 * such as the broadcast, verify and compression methods below. onCreate opens the database and
 * loads each stored row into the registry, so a subclass's getRegistry must already work at that
 * point.
 */
package app.device.connection;

import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import app.device.connection.ConnectivityContract.Devices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class ConnectivityProvider extends ContentProvider {

	/**
	 * Match codes: 1 is the table, 2 is one row by _id, and 3 and 4 are the address and input
	 * sub-paths of one device. The switches below rely on these numbers.
	 */
	private static final UriMatcher uriMatcher =
			new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.dalvefen.connectivity", "devices", 1);
		uriMatcher.addURI("com.dalvefen.connectivity", "devices/#", 2);
		uriMatcher.addURI("com.dalvefen.connectivity", "devices/#/address", 3);
		uriMatcher.addURI("com.dalvefen.connectivity", "devices/#/input", 4);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private DatabaseHelper(Context context) {
			super(context, "connectivity.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE devices (_id INTEGER PRIMARY KEY,uid TEXT,name TEXT,type TEXT,seckey TEXT);";
			db.execSQL(sql);
		}

		/**
		 * A version 1 database has no type column, so only that upgrade path alters the table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
		                      int newVersion) {
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE devices ADD COLUMN type");
			}
		}
	}

	private DatabaseHelper dbHelper;

	/**
	 * Tags the intent with the caller's package. If getCallingPackage throws SecurityException,
	 * this provider's own package is used instead.
	 */
	private void addSendingPackage(Intent intent) {
		String sendingPackage;
		try {
			sendingPackage = getCallingPackage();
		} catch (SecurityException e) {
			sendingPackage = getContext().getPackageName();
		}

		intent.putExtra("com.dalvefen.connectivity.extra.SENDING_PACKAGE", sendingPackage);
	}

	/**
	 * getMethod searches the runtime class, so public methods of a subclass are reachable too. A
	 * method name that is missing or returns something other than Bundle gives
	 * IllegalArgumentException. Anything the invoked method throws comes back wrapped in
	 * RuntimeException.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Method m = null;
		try {
			m = getClass().getMethod(method, String.class, Bundle.class);
		} catch (NoSuchMethodException e) {
			// ignore
		}

		if (m != null && !m.getReturnType().equals(Bundle.class)) {
			m = null;
		}

		if (m == null) {
			throw new IllegalArgumentException(String.format(
					"no such method: %s", method));
		}

		try {
			return (Bundle)m.invoke(this, arg, extras);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the single-row form is accepted. The where clause and its arguments are ignored, and
	 * the count is the number of rows removed.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int idx = uriMatcher.match(uri);
		switch (idx) {
			case 2: { // devices/#
				count = db.delete("devices", "_id=" + uri.getLastPathSegment(), null);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			}

			default:
				// throwUnknownUri always throws, but the compiler cannot see that. This is why
				// several switches assign a placeholder before calling it.
				throwUnknownUri(uri);
		}

		return count;
	}

	/**
	 * extras must be non-null. The flag is applied to each registered device that has a
	 * connection, and the method returns no bundle.
	 */
	public final Bundle enableCompression(String arg, Bundle extras) {
		boolean enabled = extras.getBoolean("compression", false);

		for (Device d : getRegistry().getDevices()) {
			DeviceConnection conn = getRegistry().findById(d.getId());
			if (conn != null) {
				conn.setCompressionEnabled(enabled);
			}
		}

		return null;
	}

	/**
	 * Each entry carries only id, name and type. The uid and secret key stay out of the result.
	 */
	public final Bundle getDevices(String arg, Bundle extras) {
		Bundle result = new Bundle();

		List<Device> devices = getRegistry().getDevices();
		Parcelable[] packaged = new Parcelable[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			Device d = devices.get(i);
			Bundle b = new Bundle();
			b.putLong("id", d.getId());
			b.putString("name", d.getName());
			b.putString("type", d.getType());
			packaged[i] = b;
		}

		result.putParcelableArray("devices", packaged);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		int idx = uriMatcher.match(uri);
		switch (idx) {
			case 1: // devices
				type = "vnd.android.cursor.dir/vnd.com.dalvefen.connectivity.devices";
				break;
			case 2: // devices/#
				type = "vnd.android.cursor.item/vnd.com.dalvefen.connectivity.devices";
				break;
			default:
				type = null;
				throwUnknownUri(uri);
		}

		return type;
	}

	public final Bundle getVersion(String arg, Bundle extras) {
		Bundle result = new Bundle();
		result.putInt("version", 0);
		return result;
	}

	/**
	 * For the table URI, the returned URI has the new row id appended, so row 5 gives devices/5. A
	 * failed insert, where db.insert returns -1, raises SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException("values must not be null");
		}

		Uri inserted = null;
		int idx = uriMatcher.match(uri);
		switch (idx) {
			case 1: { // devices
				requireValue(values, "devices", "uid");
				requireValue(values, "devices", "seckey");

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				long id = db.insert("devices", null, values);
				if (id >= 0) {
					inserted = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver()
					            .notifyChange(inserted, null);
				} else {
					throw new SQLException("failed to insert row into " + uri);
				}
				break;
			}

			// Nothing is stored here, so the method returns null. Path segment 1 is the device id,
			// so devices/12/input targets 12. A missing payload or an unknown id is silently
			// ignored.
			case 4: { // devices/#/input
				byte[] payload = values.getAsByteArray("data");
				if (payload != null) {
					String devId = uri.getPathSegments().get(1);
					long id = Long.parseLong(devId, 10);
					DeviceConnection conn = getRegistry().findById(id);
					if (conn != null) {
						conn.onDataReceived(payload);
					}
				}
				break;
			}

			default:
				throwUnknownUri(uri);
		}

		return inserted;
	}

	public final Bundle isAvailable(String arg, Bundle extras) {
		return null;
	}

	/**
	 * arg, when present, limits the check to one device id; a value that is not a number throws
	 * NumberFormatException. The loop stops at the first connected device. A missing "connected"
	 * key means none matched.
	 */
	public final Bundle isConnected(String arg, Bundle extras) {
		Bundle result = new Bundle();

		Long deviceId = null;
		if (arg != null) {
			deviceId = Long.parseLong(arg, 10);
		}

		List<Device> devices = getRegistry().getDevices();
		for (Device d : devices) {
			if (deviceId != null && !d.getId().equals(deviceId)) {
				continue;
			}

			DeviceConnection conn = getRegistry().findDevice(d);
			if (conn.isConnected()) {
				result.putBoolean("connected", true);
				break;
			}
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		// dbHelper must be set before loadDevices, because that method goes through query.
		dbHelper = new DatabaseHelper(getContext());
		loadDevices();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("devices");

		int idx = uriMatcher.match(uri);
		Cursor c;
		switch (idx) {
			// Falls through on purpose. The row form only adds an _id filter and then shares the
			// table query below.
			case 2: // devices/#
				String devId = uri.getLastPathSegment();
				qb.appendWhere("_id=" + devId);
			case 1: // devices
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				c = qb.query(db, projection, selection, selectionArgs, null, null,
				             sortOrder);
				// Setting the notification URI lets the notifyChange calls in insert, update and
				// delete refresh this cursor.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;

			case 3: // devices/#/address
				// Gives a one-column cursor. It is empty when the device is unknown or has no
				// BluetoothDevice.
				MatrixCursor mc = new MatrixCursor(new String[]{ "address" });
				devId = uri.getPathSegments().get(1);
				long id = Long.parseLong(devId, 10);
				DeviceConnection conn = getRegistry().findById(id);
				if (conn != null) {
					BluetoothDevice bd = conn.getBluetoothDevice();
					if (bd != null) {
						mc.addRow(new Object[]{ bd.getAddress() });
					}
				}

				c = mc;
				break;

			case 4: // devices/#/input
				// Gives one row holding 1 or 0 from requiresBonding, or no row when the id is
				// unknown.
				mc = new MatrixCursor(new String[]{ "supported" });
				devId = uri.getPathSegments().get(1);
				id = Long.parseLong(devId, 10);
				conn = getRegistry().findById(id);
				if (conn != null) {
					mc.addRow(new Object[]{ conn.requiresBonding() ? 1 : 0 });
				}

				c = mc;
				break;

			default:
				c = null;
				throwUnknownUri(uri);
		}

		return c;
	}

	/**
	 * Each known connection is marked not ready and then ready again, in that order.
	 */
	public final Bundle resetConnection(String arg, Bundle extras) {
		for (Device d : getRegistry().getDevices()) {
			DeviceConnection conn = getRegistry().findById(d.getId());
			if (conn != null) {
				conn.markNotReady();
				conn.markReady();
			}
		}

		return null;
	}

	/**
	 * Unlike isConnected, the loop does not stop early, so the intent goes to every matching
	 * device. "success" is set if any of them accepts it.
	 */
	public final Bundle sendBroadcast(String arg, Bundle extras) {
		Bundle result = new Bundle();

		Long deviceId = null;
		if (arg != null) {
			deviceId = Long.parseLong(arg, 10);
		}

		Intent intent = extras.getParcelable("intent");
		if (intent != null) {
			addSendingPackage(intent);

			for (Device d : getRegistry().getDevices()) {
				if (deviceId != null && !d.getId().equals(deviceId)) {
					continue;
				}

				DeviceConnection conn = getRegistry().findDevice(d);
				if (conn.sendRemoteBroadcast(intent)) {
					result.putBoolean("success", true);
				}
			}
		}

		return result;
	}

	/**
	 * arg must name one device id. The permission passed on is read from the extras key "id".
	 */
	public final Bundle sendOrderedBroadcast(String arg, Bundle extras) {
		Objects.requireNonNull(arg, "arg cannot be null");

		Bundle result = new Bundle();

		Long deviceId = Long.parseLong(arg, 10);
		Intent intent = extras.getParcelable("intent");
		if (intent != null) {
			addSendingPackage(intent);

			String permission = extras.getString("id");
			int initialCode = extras.getInt("initialCode");
			String initialData = extras.getString("initialData");
			Bundle initialExtras = extras.getBundle("initialExtras");

			DeviceConnection conn = getRegistry().findById(deviceId);
			if (conn != null && conn.sendRemoteOrderedBroadcast(intent, permission, initialCode,
			                                 initialData, initialExtras)) {
				result.putBoolean("success", true);
			}
		}

		return result;
	}

	/**
	 * _id, uid and seckey are removed from the values, so only the other columns, such as name and
	 * type, can change. The selection is ignored.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		if (values == null) {
			throw new IllegalArgumentException("values must not be null");
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		int idx = uriMatcher.match(uri);
		switch (idx) {
			case 2: // devices/#
				String devId = uri.getLastPathSegment();
				values.remove("_id");
				values.remove("uid");
				values.remove("seckey");
				count = db.update("devices", values, "_id=" + devId,
				                  null);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				count = 0;
				throwUnknownUri(uri);
		}

		return count;
	}

	/**
	 * The device id comes from an extra on the intent itself, where -1 means it is absent.
	 * "verified" is set only when a connection is found.
	 */
	public final Bundle verify(String arg, Bundle extras) {
		Bundle result = new Bundle();

		Intent intent = extras.getParcelable("intent");
		if (intent != null) {
			long deviceId = intent.getLongExtra("com.dalvefen.connectivity.extra.DEVICE_ID", -1);
			if (deviceId != -1) {
				DeviceConnection conn = getRegistry().findById(deviceId);
				if (conn != null) {
					result.putBoolean("verified", conn.verifySignature(intent));
				}
			}
		}

		return result;
	}

	private static void requireValue(ContentValues values, String table,
	                                 String column) {
		if (!values.containsKey(column)) {
			throw new SQLException(table + "." + column + " must be specified");
		}
	}

	/**
	 * Runs during onCreate and reads the table through this provider's own query.
	 */
	private void loadDevices() {
		List<Device> devices = new ArrayList<>();

		Cursor c = query(Devices.devicesUri, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				devices.add(Device.fromCursor(c));
			}
			c.close();
		}

		getRegistry().addDevices(devices);
	}

	private static void throwUnknownUri(Uri uri) {
		throw new IllegalArgumentException("unknown URI " + uri);
	}

	/**
	 * Supplies the connection registry. It is used from onCreate onward.
	 */
	protected abstract DeviceManager getRegistry();
}
