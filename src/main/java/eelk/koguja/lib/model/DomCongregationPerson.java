/*
 * Represents one person's access rights in one congregation: read, write and admin flags together
 * with the congregation's id and display name. The three access setters call each other so that
 * admin always implies write and write always implies read. The latest call wins: setting a flag
 * true raises the lower ones, and setting it false clears the higher ones. Values are loaded from
 * a result-set row or from a subset of its columns, or set by name through setProperty and
 * getProperty, which use the P_ constants as keys.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * DomCongregationPerson - koguduse ja isiku labihaange
 */
public class DomCongregationPerson extends BusinessObject {

    /**
     * Property keys for setProperty and getProperty; each string is the same as the column name
     * the constructors read.
     */
    public static final String P_CONGREGATION_ID = "congregation_id";
    public static final String P_CONGREGATION_NAME = "congregation_name";
    public static final String P_PERSON_ID = "person_id";
    public static final String P_READ_ACCESS = "read_access";
    public static final String P_WRITE_ACCESS = "write_access";
    public static final String P_ADMIN_ACCESS = "admin_access";

    private int congregationId;
    private String congregationName;
    private int personId;
    private boolean readAccess;
    private boolean writeAccess;
    private boolean adminAccess;

    public DomCongregationPerson() {
    }

    /**
     * The setters run in read, write, admin order, so the final flags can differ from the row.
     * Example: read true, write false, admin true ends with all three true, because
     * setAdminAccess(true) turns write and then read back on.
     */
    public DomCongregationPerson(ResultSet rs) throws SQLException {
        super(rs);
        setCongregationId(rs.getInt("congregation_id"));
        setCongregationName(rs.getString("congregation_name"));
        setPersonId(rs.getInt("person_id"));
        setReadAccess(rs.getBoolean("read_access"));
        setWriteAccess(rs.getBoolean("write_access"));
        setAdminAccess(rs.getBoolean("admin_access"));
    }

    public DomCongregationPerson(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("congregation_id")) {
            setCongregationId(rs.getInt("congregation_id"));
        }
        if (cols.contains("congregation_name")) {
            setCongregationName(rs.getString("congregation_name"));
        }
        if (cols.contains("person_id")) {
            setPersonId(rs.getInt("person_id"));
        }
        if (cols.contains("read_access")) {
            setReadAccess(rs.getBoolean("read_access"));
        }
        if (cols.contains("write_access")) {
            setWriteAccess(rs.getBoolean("write_access"));
        }
        if (cols.contains("admin_access")) {
            setAdminAccess(rs.getBoolean("admin_access"));
        }
    }

    @Override
    public void setProperty(String property, Object value) {
        if (property == null) {
            return;
        }
        if (property.equals(P_CONGREGATION_ID)) {
            this.setCongregationId((Integer) value);
        } else if (property.equals(P_CONGREGATION_NAME)) {
            this.setCongregationName((String) value);
        } else if (property.equals(P_PERSON_ID)) {
            this.setPersonId((Integer) value);
        } else if (property.equals(P_READ_ACCESS)) {
            this.setReadAccess((Boolean) value);
        } else if (property.equals(P_WRITE_ACCESS)) {
            this.setWriteAccess((Boolean) value);
        } else if (property.equals(P_ADMIN_ACCESS)) {
            this.setAdminAccess((Boolean) value);
        }
    }

    @Override
    public Object getProperty(String property) {
        if (property == null) {
            return null;
        }
        if (property.equals(P_CONGREGATION_ID)) {
            return this.getCongregationId();
        } else if (property.equals(P_CONGREGATION_NAME)) {
            return this.getCongregationName();
        } else if (property.equals(P_PERSON_ID)) {
            return this.getPersonId();
        } else if (property.equals(P_READ_ACCESS)) {
            return this.isReadAccess();
        } else if (property.equals(P_WRITE_ACCESS)) {
            return this.isWriteAccess();
        } else if (property.equals(P_ADMIN_ACCESS)) {
            return this.isAdminAccess();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof DomCongregationPerson)) {
            return false;
        }
        DomCongregationPerson m = (DomCongregationPerson) o;
        return (m.getCongregationId() == this.getCongregationId()
                && m.getPersonId() == this.getPersonId()
                && m.isReadAccess() == this.isReadAccess()
                && m.isWriteAccess() == this.isWriteAccess()
                && m.isAdminAccess() == this.isAdminAccess());
    }

    /**
     * @return the adminAccess
     */
    public boolean isAdminAccess() {
        return adminAccess;
    }

    /**
     * @param adminAccess the adminAccess to set
     */
    public void setAdminAccess(boolean adminAccess) {
        this.adminAccess = adminAccess;
        // Granting admin grants write, which in turn grants read. Revoking admin leaves write and
        // read as they are.
        if (this.adminAccess) {
            this.setWriteAccess(true);
        }
    }

    /**
     * @return the congregationId
     */
    public int getCongregationId() {
        return congregationId;
    }

    /**
     * @param congregationId the congregationId to set
     */
    public void setCongregationId(int congregationId) {
        this.congregationId = congregationId;
    }

    /**
     * @return the congregationName
     */
    public String getCongregationName() {
        return congregationName;
    }

    /**
     * @param congregationName the congregationName to set
     */
    public void setCongregationName(String congregationName) {
        this.congregationName = congregationName;
    }

    /**
     * @return the personId
     */
    public int getPersonId() {
        return personId;
    }

    /**
     * @param personId the personId to set
     */
    public void setPersonId(int personId) {
        this.personId = personId;
    }

    /**
     * @return the readAccess
     */
    public boolean isReadAccess() {
        return readAccess;
    }

    /**
     * @param readAccess the readAccess to set
     */
    public void setReadAccess(boolean readAccess) {
        this.readAccess = readAccess;
        // Removing read also removes write and, through setWriteAccess, admin.
        if (!this.readAccess) {
            this.setWriteAccess(false);
        }
    }

    /**
     * @return the writeAccess
     */
    public boolean isWriteAccess() {
        return writeAccess;
    }

    /**
     * @param writeAccess the writeAccess to set
     */
    public void setWriteAccess(boolean writeAccess) {
        this.writeAccess = writeAccess;
        // Write true pulls read up, and write false pulls admin down. The recursion stops because
        // setReadAccess(true) and setAdminAccess(false) call no further setter.
        if (this.writeAccess) {
            this.setReadAccess(true);
        } else {
            this.setAdminAccess(false);
        }
    }

    @Override
    public String toString() {
        // Null unless the congregation name was loaded or set.
        return congregationName;
    }

}
