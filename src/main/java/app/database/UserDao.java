/*
 * Stores per-device display settings in user_table, one row per MAC, and maps its columns to a
 * UserEntity. getUser reads a row, and saveUser inserts or updates it by MAC. Each method opens
 * the database through DatabaseManager and releases it before returning.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.UserEntity;

import dao.BaseUserDao;

public class UserDao extends BaseUserDao {

	public UserDao() {
	}

	@Override
	public UserEntity getUser(String mac) {
		UserEntity user = new UserEntity();
		if (null == mac) {
			return user;
		}
		user.setMac(mac);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from user_table where mac=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { mac });
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				user.setName(cursor.getString(cursor.getColumnIndex("name")));
				String producename = cursor.getString(cursor.getColumnIndex("producename"));
				if (TextUtils.isEmpty(producename)) {
					producename = "adsmart";
				}
				user.setProduceName(producename);
				user.setKey_sound(cursor.getInt(cursor.getColumnIndex("key_sound")));
				user.setHour_24(cursor.getInt(cursor.getColumnIndex("hour_24")));
				user.setDay_month(cursor.getInt(cursor.getColumnIndex("day_month")));
				user.setUnit(cursor.getInt(cursor.getColumnIndex("unit")));
				user.setAlways_bright(cursor.getInt(cursor.getColumnIndex("always_bright")));
				user.setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")));
				// Column and property names differ here: the brightness_length column feeds the
				// brightness duration property, and saveUser writes it back the same way, so both
				// sides must change together.
				user.setBrightness_duration(cursor.getInt(cursor.getColumnIndex("brightness_length")));
				user.setTime_date(cursor.getInt(cursor.getColumnIndex("time_date")));
				user.setRollScreen(cursor.getInt(cursor.getColumnIndex("rollscreen")));
				user.setServer(cursor.getInt(cursor.getColumnIndex("server")));
				user.setTodayWeather(cursor.getInt(cursor.getColumnIndex("todayweather")));
			}
			cursor.close();
		}
		DatabaseManager.getInstance().release();

		return user;
	}

	@Override
	public long saveUser(UserEntity user) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from user_table where mac=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(user.getMac()) });
		boolean isHas = false;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isHas = true;
			}
			cursor.close();
		}
		long result = 0;
		ContentValues values = new ContentValues();
		values.put("mac", user.getMac());
		values.put("name", user.getName());
		values.put("producename", user.getProduceName());
		values.put("key_sound", user.getKey_sound());
		values.put("hour_24", user.getHour_24());
		values.put("day_month", user.getDay_month());
		values.put("unit", user.getUnit());
		values.put("always_bright", user.getAlways_bright());
		values.put("brightness", user.getBrightness());
		values.put("brightness_length", user.getBrightness_duration());
		values.put("time_date", user.getTime_date());
		values.put("rollscreen", user.getRollScreen());
		values.put("server", user.getServer());
		values.put("todayweather", user.getTodayWeather());
		if (!isHas) {
			result = db.insert("user_table", null, values);
		}
		else {
			result = db.update("user_table", values, "mac=?", new String[] { user.getMac() });
		}
		DatabaseManager.getInstance().release();

		return result;
	}

}
