package dao;

import com.syveria.ledwifiweather.entity.UserEntity;

/**
 * What app.database.UserDao offers on user_table.
 */
public abstract class BaseUserDao {
    /**
     * Same MAC key as BaseSleepDao.getSleep.
     */
    public abstract UserEntity getUser(String mac);

    public abstract long saveUser(UserEntity user);
}
