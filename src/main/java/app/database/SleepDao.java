/*
 * Reads and writes a device's sleep schedule in sleep_table, one row per MAC, mapping the switch,
 * start and end hour and minute, and sleep_brightness columns to a SleepEntity. Both methods open
 * the database through DatabaseManager and release it before returning.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.SleepEntity;

import dao.BaseSleepDao;

public class SleepDao extends BaseSleepDao {

	public SleepDao() {
	}

	@Override
	public SleepEntity getSleep(String mac) {
		SleepEntity sleep = new SleepEntity();
		if (null == mac) {
			return sleep;
		}
		sleep.setMac(mac);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from sleep_table where mac=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { mac });
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				sleep.setName(cursor.getString(cursor.getColumnIndex("name")));
				String producename = cursor.getString(cursor.getColumnIndex("producename"));
				// Same "adsmart" fallback the device table uses when no product name is stored.
				if (TextUtils.isEmpty(producename)) {
					producename = "adsmart";
				}
				sleep.setProduceName(producename);
				sleep.setIsTurnon(cursor.getInt(cursor.getColumnIndex("switch")));
				sleep.setStartH(cursor.getInt(cursor.getColumnIndex("start_hour")));
				sleep.setStartM(cursor.getInt(cursor.getColumnIndex("start_min")));
				sleep.setEndH(cursor.getInt(cursor.getColumnIndex("end_hour")));
				sleep.setEndM(cursor.getInt(cursor.getColumnIndex("end_min")));
				sleep.setLight(cursor.getInt(cursor.getColumnIndex("sleep_brightness")));
			}
			cursor.close();
		}

		DatabaseManager.getInstance().release();
		return sleep;
	}

	@Override
	public long saveSleep(SleepEntity entity) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from sleep_table where mac=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(entity.getMac()) });
		boolean isHas = false;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isHas = true;
			}
			cursor.close();
		}
		long result = 0;
		ContentValues values = new ContentValues();
		values.put("mac", entity.getMac());
		values.put("name", entity.getName());
		values.put("producename", entity.getProduceName());
		values.put("switch", entity.getIsTurnon());
		values.put("start_hour", entity.getStartH());
		values.put("start_min", entity.getStartM());
		values.put("end_hour", entity.getEndH());
		values.put("end_min", entity.getEndM());
		values.put("sleep_brightness", entity.getLight());
		if (!isHas) {
			result = db.insert("sleep_table", null, values);
		}
		else {
			result = db.update("sleep_table", values, "mac=?", new String[] { entity.getMac() });
		}
		DatabaseManager.getInstance().release();
		return result;
	}

}
