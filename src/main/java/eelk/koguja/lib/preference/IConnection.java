/*
 * Declares how connection settings held in a DomConnection are loaded, saved and initialised, and
 * gives the key names for the driver, host, port, database name, user and SSL settings.
 */
package eelk.koguja.lib.preference;

import eelk.koguja.lib.model.DomConnection;

public interface IConnection
{
    public static final String KEY_DB_DRIVER = "db.driver";
    public static final String KEY_DB_HOST = "db.host";
    public static final String KEY_DB_PORT = "db.port";
    public static final String KEY_DB_NAME = "db.name";
    public static final String KEY_DB_USER = "db.user";
    public static final String KEY_DB_SSL = "db.ssl";

    public void load(DomConnection connection);

    public void save(DomConnection connection);

    public void init(DomConnection connection);
}
