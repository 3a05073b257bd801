/*
 * Defines the SQLite schema at version 6. onCreate builds the device, user, alarm, sleep and Wi-Fi
 * tables for a new database, and onUpgrade adds the later table and columns to a database created
 * at an older version. SQLiteOpenHelper decides which of the two runs when a connection is first
 * opened, by comparing the stored version with 6.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Raising this version number is what makes onUpgrade run on existing installs. Any new
        // column then has to be added in both onCreate and onUpgrade.
        super(context, "db_britetec", null, 6);
    }

    public static DatabaseHelper create(

            Context context) {
        return new DatabaseHelper(context);
    }

    public void onCreate(SQLiteDatabase db) {
        try {
            Logger.info("++++++++", "onCreate");
            // Every statement uses if not exists, and any exception is only printed. A failing
            // statement therefore leaves the later tables uncreated while onCreate still returns
            // normally.
            db.execSQL("create table if not exists device_table(_id integer primary key autoincrement,mac text,name text,producename text,area text,state integer,temp integer,unit integer,ip text,version integer,str_version text,low integer,maxch integer)");
            db.execSQL("create table if not exists user_table(_id integer primary key autoincrement,mac text,name text,producename text,key_sound integer,hour_24 integer,day_month integer,unit integer,always_bright integer,brightness integer,brightness_length integer,time_date integer,rollscreen integer,server integer,todayweather integer)");
            db.execSQL("create table if not exists alarm_table(_id integer primary key autoincrement,mac text,name text,producename text,hour1 integer,min1 integer,switch1 integer,remind_cycle1 integer,hour2 integer,min2 integer,switch2 integer,remind_cycle2 integer,hour3 integer,min3 integer,switch3 integer,remind_cycle3 integer,hour4 integer,min4 integer,switch4 integer,remind_cycle4 integer,hour5 integer,min5 integer,switch5 integer,remind_cycle5 integer)");
            db.execSQL("create table if not exists sleep_table(_id integer primary key autoincrement,mac text,name text,producename text,switch integer,start_hour integer,start_min integer,end_hour integer,end_min integer,sleep_brightness integer)");
            db.execSQL("create table if not exists wifi_table(_id integer primary key autoincrement,bssid text,pwd text)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            try {
                // Databases older than version 5 also lack the Wi-Fi table and four device_table
                // columns. Version 5 only needs the three user_table columns, which matches what
                // onCreate now builds.
                if (oldVersion < 5) {
                    db.execSQL("create table if not exists wifi_table(_id integer primary key autoincrement,bssid text,pwd text)");
                    // These ALTER statements share one try block. If one fails, for instance
                    // because the column already exists, the statements after it are skipped and
                    // the error is only printed.
                    db.execSQL("alter table device_table add version integer");
                    db.execSQL("alter table device_table add str_version text");
                    db.execSQL("alter table device_table add low integer");
                    db.execSQL("alter table device_table add maxch integer");
                    db.execSQL("alter table user_table add rollscreen integer");
                    db.execSQL("alter table user_table add server integer");
                    db.execSQL("alter table user_table add todayweather integer");
                } else {
                    db.execSQL("alter table user_table add rollscreen integer");
                    db.execSQL("alter table user_table add server integer");
                    db.execSQL("alter table user_table add todayweather integer");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
