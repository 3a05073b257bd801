/*
 * Keeps one row per device in device_table, keyed by the mac column, and converts between those
 * rows and BriteTecAddress objects. Each method opens the database through the DatabaseManager
 * singleton and then calls release on it, so opens and releases stay paired on the shared handle.
 * saveDevice writes a device's live fields and its IP as plain text. getAllDevices rebuilds
 * address objects from every row, and updateDeviceArea rewrites one row with a new area. Rows also
 * hold low and maxch; getAllDevices reads them and updateDeviceArea copies them, but saveDevice
 * never writes them.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import dao.BaseDeviceDao;

public class DeviceDao extends BaseDeviceDao {

	public DeviceDao() {
	}

	@Override
	public void deleteDevice(String mac) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.delete("device_table", "mac = ?", new String[] { mac });
		DatabaseManager.getInstance().release();
	}

	@Override
	public List getAllDevices() {
		BriteTecAddress address = null;
		List<BriteTecAddress> devices = new ArrayList<BriteTecAddress>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (db != null) {
				String sql = "select * from device_table";
				cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						String mac = cursor.getString(cursor.getColumnIndex("mac"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String produceName = cursor.getString(cursor.getColumnIndex("producename"));
						// A row saved without a product name is reported as "adsmart", the same
						// fallback the other tables use.
						if (TextUtils.isEmpty(produceName)) {
							produceName = "adsmart";
						}
						String area = cursor.getString(cursor.getColumnIndex("area"));
						int temp = cursor.getInt(cursor.getColumnIndex("temp"));
						int tempUnit = cursor.getInt(cursor.getColumnIndex("unit"));
						int state = cursor.getInt(cursor.getColumnIndex("state"));
						int low = cursor.getInt(cursor.getColumnIndex("low"));
						int maxCh = cursor.getInt(cursor.getColumnIndex("maxch"));
						int version = cursor.getInt(cursor.getColumnIndex("version"));
						String str_version = cursor.getString(cursor.getColumnIndex("str_version"));
						String ip = cursor.getString(cursor.getColumnIndex("ip"));
						if (!TextUtils.isEmpty(ip) && ip.contains("/")) {
							ip = ip.replace("/", "");
							ip = ip.trim();
						}
						// Throws for an address that cannot be resolved; the catch below then ends
						// the loop.
						InetAddress mAddress = InetAddress.getByName(ip);
						address = new BriteTecAddress(produceName, name, mac, mAddress, temp, tempUnit, state, area,
								version, str_version, null, -1, -1, 0, low, maxCh);
						devices.add(address);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				DatabaseManager.getInstance().release();
			}
		} catch (Exception e) {
			// Closes and releases here too, since those in the try are skipped when the exception
			// comes first.
			if (cursor != null) cursor.close();
			DatabaseManager.getInstance().release();
			e.printStackTrace();
		}
		return devices;
	}

	@Override
	public void saveDevice(BriteTecAddress device, boolean isOnline) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from device_table where mac = ?";
		// String.valueOf turns a null MAC into the text "null", so the select gets a non-null
		// argument.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(device.getmBSSID()) });
		boolean hasData = false;
		String area = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				hasData = true;
				if (cursor.moveToFirst()) {
					area = cursor.getString(cursor.getColumnIndex("area"));
				}
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("mac", device.getmBSSID());
		values.put("name", device.getName());
		values.put("producename", device.getProduceName());
		// An empty incoming area keeps the stored one. For example, a device with area "" whose
		// row holds "Kitchen" is written back with "Kitchen"; with no row, area is stored as null.
		if (!TextUtils.isEmpty(device.getArea())) {
			values.put("area", device.getArea());
		}
		else {
			values.put("area", area);
		}
		values.put("state", device.getState());
		values.put("temp", device.getTemp());
		values.put("unit", device.getTempUnit());
		values.put("str_version", device.getStr_version());
		values.put("version", device.getVersion());
		// InetAddress.toString() has a "/" before the address; store the address alone
		String ip = device.getmInetAddress().toString();
		if (!TextUtils.isEmpty(ip) && ip.contains("/")) {
			ip = ip.replace("/", "");
			ip = ip.trim();
		}
		values.put("ip", ip);

		if (!hasData) {
			if (isOnline) {
				db.insert("device_table", null, values);
			}
		}
		else {
			db.update("device_table", values, "mac = ?", new String[] { device.getmBSSID() });
		}

		DatabaseManager.getInstance().release();
	}

	@Override
	public void updateDeviceArea(String mac, String area) {
		if (mac == null || TextUtils.isEmpty(area)) {
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from device_table where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { mac });
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String produceName = cursor.getString(cursor.getColumnIndex("producename"));
				if (TextUtils.isEmpty(produceName)) {
					produceName = "adsmart";
				}
				int temp = cursor.getInt(cursor.getColumnIndex("temp"));
				int tempUnit = cursor.getInt(cursor.getColumnIndex("unit"));
				int state = cursor.getInt(cursor.getColumnIndex("state"));
				int version = cursor.getInt(cursor.getColumnIndex("version"));
				int low = cursor.getInt(cursor.getColumnIndex("low"));
				int maxCh = cursor.getInt(cursor.getColumnIndex("maxch"));
				String str_version = cursor.getString(cursor.getColumnIndex("str_version"));
				String ip = cursor.getString(cursor.getColumnIndex("ip"));

				ContentValues values = new ContentValues();
				values.put("mac", mac);
				values.put("name", name);
				values.put("producename", produceName);
				values.put("area", area);
				values.put("state", state);
				values.put("temp", temp);
				values.put("unit", tempUnit);
				values.put("ip", ip);
				values.put("version", version);
				values.put("str_version", str_version);
				values.put("low", low);
				values.put("maxch", maxCh);
				db.update("device_table", values, "mac = ?", new String[] { mac });
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		DatabaseManager.getInstance().release();
	}

}
