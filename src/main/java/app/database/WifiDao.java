/*
 * Remembers a Wi-Fi password for each access-point BSSID in wifi_table; getPassword reads it back
 * and savePassword inserts or replaces it. Both methods open and release the database through
 * DatabaseManager.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import dao.BaseWifiDao;

public class WifiDao extends BaseWifiDao {

	public WifiDao() {
	}

	@Override
	public String getPassword(String bssid) {
		String ret = null;
		if (TextUtils.isEmpty(bssid)) {
			return ret;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from wifi_table where bssid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { bssid });
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex("pwd"));
			}
			cursor.close();
		}
		DatabaseManager.getInstance().release();
		return ret;
	}

	@Override
	public void savePassword(String bssid, String pwd) {
		// An empty BSSID is ignored without opening the database. The select only decides between
		// insert and update, and a null pwd is stored as NULL.
		if (TextUtils.isEmpty(bssid)) {
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "select * from wifi_table where bssid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { bssid });
		boolean has = false;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				has = true;
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("bssid", bssid);
		values.put("pwd", pwd);
		if (!has) {
			db.insert("wifi_table", null, values);
		}
		else {
			db.update("wifi_table", values, "bssid=?", new String[] { bssid });
		}
		DatabaseManager.getInstance().release();
	}

}
