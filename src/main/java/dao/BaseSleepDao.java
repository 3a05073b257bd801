/*
 * Abstract read and save of a SleepEntity, looked up by MAC; saveSleep returns a long.
 */
package dao;

import com.syveria.ledwifiweather.entity.SleepEntity;

/**
 * What app.database.SleepDao offers on sleep_table.
 */
public abstract class BaseSleepDao {
    public abstract SleepEntity getSleep(String mac);

    public abstract long saveSleep(SleepEntity entity);
}
