/*
 * Describes a database connection: driver class, host, port, database name, user and an SSL flag,
 * with defaults from the field initializers. toString turns these values into a JDBC URL for
 * PostgreSQL or MySQL, chosen by the driver name. The copy constructor, equals and hashCode let
 * settings be copied and compared. The driver is copied but is left out of equality.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

/**
 * Rakenduse andmebaasi-uhenduse konfiguratsioon
 */
public class DomConnection {

    /* Properties */
    public final static String KEY_DB_DRIVER = "db.driver";
    public final static String KEY_DB_HOST = "db.host";
    public final static String KEY_DB_PORT = "db.port";
    public final static String KEY_DB_NAME = "db.name";

    /* Connection properties */
    private String driver = "org.postgresql.Driver";
    private String host = "db.example";
    private String port = "54321";
    private String databaseName = "eelkprod";
    private String databaseUser = "";
    // ei hoia salasonasid

    private Boolean hasSsl = true;

    public DomConnection() {
        super();
    }

    /**
     * Copies only non-null values, so a null in the source keeps this object's default instead of
     * overwriting it.
     */
    public DomConnection(DomConnection connection) {
        super();
        if (connection.getHost() != null) {
            this.setHost(connection.getHost());
        }
        if (connection.getPort() != null) {
            this.setPort(connection.getPort());
        }
        if (connection.getDatabaseName() != null) {
            this.setDatabaseName(connection.getDatabaseName());
        }
        if (connection.getDatabaseUser() != null) {
            this.setDatabaseUser(connection.getDatabaseUser());
        }
        if (connection.getHasSsl() != null) {
            this.setHasSsl(connection.getHasSsl());
        }
        if (connection.getDriver() != null) {
            this.setDriver(connection.getDriver());
        }
    }

    /**
     * Loob JDBC URL
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Any driver name containing "mysql" selects the MySQL scheme; every other name, null
        // included, gets PostgreSQL.
        if (this.driver != null && this.driver.contains("mysql")) {
            buf.append("jdbc:mysql://");
        } else {
            buf.append("jdbc:postgresql://");
        }
        buf.append(this.host);
        buf.append(":").append(this.port);
        // "?" is always appended, so with no user and SSL off the URL ends in a bare question
        // mark.
        buf.append("/").append(this.databaseName).append("?");
        int hasQueryString = 0;
        if (this.databaseUser != null && !this.databaseUser.isEmpty()) {
            buf.append("user=").append(this.databaseUser);
            hasQueryString = 1;
        }
        if (this.hasSsl) {
            if (hasQueryString > 0) {
                buf.append("&");
            }
            buf.append("ssl=true");
        }
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof DomConnection)) {
            return false;
        }
        DomConnection address = (DomConnection) o;
        return (Util.equals(this.getHost(), address.getHost())
                && Util.equals(this.getPort(), address.getPort())
                && Util.equals(this.getDatabaseName(), address.getDatabaseName())
                && Util.equals(this.getDatabaseUser(), address.getDatabaseUser())
                && Util.equals(this.getHasSsl(), address.getHasSsl()));
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + (this.host != null ? this.host.hashCode() : 0);
        hash = 37 * hash + (this.port != null ? this.port.hashCode() : 0);
        hash = 37 * hash + (this.databaseName != null ? this.databaseName.hashCode() : 0);
        hash = 37 * hash + (this.databaseUser != null ? this.databaseUser.hashCode() : 0);
        hash = 37 * hash + (this.hasSsl ? 1 : 0);
        return hash;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * @return the driver
     */
    public String getDriver() {
        return driver;
    }

    /**
     * @param driver the driver to set
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * @return the databaseName
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @param databaseName the databaseName to set
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * @return the databaseUser
     */
    public String getDatabaseUser() {
        return databaseUser;
    }

    /**
     * @param databaseUser the databaseUser to set
     */
    public void setDatabaseUser(String databaseUser) {
        this.databaseUser = databaseUser;
    }

    /**
     * @return the hasSsl
     */
    public Boolean getHasSsl() {
        return hasSsl;
    }

    /**
     * @param hasSsl the hasSsl to set
     */
    public void setHasSsl(Boolean hasSsl) {
        this.hasSsl = hasSsl;
    }
}
