package app.dao;

/**
 * Base of app.database.AlarmDao; the DAO reaches the database through DatabaseManager itself.
 */
public abstract class BaseDao {
}
