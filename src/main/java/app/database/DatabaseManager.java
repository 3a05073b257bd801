/*
 * Shares one writable SQLiteDatabase among callers through a reference count. init must run first
 * to set the helper, and each openDatabase must later be matched by exactly one release. The first
 * open creates the connection with write-ahead logging, and the last release closes it.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private SQLiteDatabase database;
    private AtomicInteger openCount = new AtomicInteger();
    private static DatabaseManager instance;
    private static SQLiteOpenHelper openHelper;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    public synchronized void release() {
        // Going from 1 to 0 closes the connection, and a later open reopens it.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    public void init(Context context) {
        openHelper = DatabaseHelper.create(context);
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = openHelper.getWritableDatabase();
            database.enableWriteAheadLogging();

        }
        return database;
    }
}
