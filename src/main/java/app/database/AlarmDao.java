/*
 * Stores and loads one alarm_table row per device MAC, each row holding a name, a product name and
 * five alarm slots of hour, minute, on/off switch and weekly repeat cycle. Both methods borrow the
 * shared connection through DatabaseManager.openDatabase and hand it back with release, which
 * keeps the reference count balanced. saveAlarm works as an upsert: it first checks for a row with
 * the MAC, then inserts or updates, and findByMac reads the same columns back into an entity.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.AlarmEntity;

import app.dao.BaseDao;
import app.util.Logger;

public class AlarmDao extends BaseDao {
    /**
     * Always returns a non-null entity. With a null MAC it is blank and the database is never
     * opened. With no matching row only the MAC is filled in, and the other fields keep the
     * entity's initial values.
     */
    public AlarmEntity findByMac(String mac) {
        AlarmEntity entity = new AlarmEntity();
        if (mac == null) {
            return entity;
        }
        entity.setMac(mac);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select * from alarm_table where mac=? ", new String[]{mac});
        if (cursor != null) {
            // If several rows share the MAC, only the first one the query returns is read.
            if (cursor.getCount()!=0){
                if(cursor.moveToFirst()){
                    entity.setName(cursor.getString(cursor.getColumnIndex("name")));
                    String producname=cursor.getString(cursor.getColumnIndex("producename"));
                    // An empty or null stored product name is replaced by a fixed default, so a
                    // found row always yields a non-empty product name.
                    if(!TextUtils.isEmpty(producname)){
                        entity.setProduceName(producname);
                    }else{
                        entity.setProduceName( "adsmart");
                    }
                    // These column names must match the alarm_table schema in DatabaseHelper,
                    // because getColumnIndex returns -1 for an unknown name.
                    entity.setHour1(cursor.getInt(cursor.getColumnIndex("hour1") ));
                    entity.setMin1( cursor.getInt(cursor.getColumnIndex("min1") ));
                    entity.setIsTurnOn1( cursor.getInt(cursor.getColumnIndex("switch1") ));
                    entity.setCycleWeek1( cursor.getInt(cursor.getColumnIndex("remind_cycle1") ));
                    entity.setHour2(cursor.getInt(cursor.getColumnIndex("hour2") ));
                    entity.setMin2( cursor.getInt(cursor.getColumnIndex("min2") ));
                    entity.setIsTurnOn2( cursor.getInt(cursor.getColumnIndex("switch2") ));
                    entity.setCycleWeek2( cursor.getInt(cursor.getColumnIndex("remind_cycle2") ));
                    entity.setHour3(cursor.getInt(cursor.getColumnIndex("hour3") ));
                    entity.setMin3( cursor.getInt(cursor.getColumnIndex("min3") ));
                    entity.setIsTurnOn3( cursor.getInt(cursor.getColumnIndex("switch3") ));
                    entity.setCycleWeek3( cursor.getInt(cursor.getColumnIndex("remind_cycle3") ));
                    entity.setHour4(cursor.getInt(cursor.getColumnIndex("hour4") ));
                    entity.setMin4( cursor.getInt(cursor.getColumnIndex("min4") ));
                    entity.setIsTurnOn4( cursor.getInt(cursor.getColumnIndex("switch4") ));
                    entity.setCycleWeek4( cursor.getInt(cursor.getColumnIndex("remind_cycle4") ));
                    entity.setHour5(cursor.getInt(cursor.getColumnIndex("hour5") ));
                    entity.setMin5( cursor.getInt(cursor.getColumnIndex("min5") ));
                    entity.setIsTurnOn5( cursor.getInt(cursor.getColumnIndex("switch5") ));
                    entity.setCycleWeek5( cursor.getInt(cursor.getColumnIndex("remind_cycle5") ));
                }
            }
            cursor.close();
        }
        // Called whether or not a cursor came back, matching the openDatabase call above.
        DatabaseManager.getInstance().release();
        return entity;
    }

    /**
     * Returns the new row id (or -1 if the insert fails) when no row had the MAC. Otherwise it
     * returns the number of rows the update changed, for example 1 when one row already existed.
     */
    public long saveAlarm(AlarmEntity entity) {
        long row;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        boolean exitsFlag = false;
        // Only the row count matters here, and the cursor is closed before the write.
        Cursor cursor = db.rawQuery("select * from alarm_table where mac=? ", new String[]{String.valueOf(entity.getMac())});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exitsFlag = true;
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("mac",  entity.getMac());
        values.put("producename", entity.getProduceName());
        values.put("name",  entity.getName());
        values.put("hour1",  entity.getHour1());
        values.put("min1",  entity.getMin1());
        values.put("switch1",  entity.getIsTurnOn1());
        values.put("remind_cycle1",  entity.getCycleWeek1());
        values.put("hour2",  entity.getHour2());
        values.put("min2",  entity.getMin2());
        values.put("switch2",  entity.getIsTurnOn2());
        values.put("remind_cycle2",  entity.getCycleWeek2());
        values.put("hour3",  entity.getHour3());
        values.put("min3",  entity.getMin3());
        values.put("switch3",  entity.getIsTurnOn3());
        values.put("remind_cycle3",  entity.getCycleWeek3());
        values.put("hour4",  entity.getHour4());
        values.put("min4",  entity.getMin4());
        values.put("switch4",  entity.getIsTurnOn4());
        values.put("remind_cycle4",  entity.getCycleWeek4());
        values.put("hour5",  entity.getHour5());
        values.put("min5",  entity.getMin5());
        values.put("switch5",  entity.getIsTurnOn5());
        values.put("remind_cycle5",  entity.getCycleWeek5());
        if (exitsFlag == false) {
            row = db.insert("alarm_table", null,
                    values);
            Logger.debug("","insert row:" + row);
        } else {
            // Rewrites every alarm column of all rows carrying this MAC, so any field the caller
            // left unset overwrites the stored value with whatever the getter returns.
            row = db.update("alarm_table", values, "mac=?", new String[]{entity.getMac()});

            Logger.debug("","update row:" + row);
        }
        DatabaseManager.getInstance().release();
        return row;
    }
}
