/*
 * Base for records read from database rows: holds an integer id, a modification date and the
 * modifying user, and fills them from the current row of a JDBC ResultSet. Subclass constructors
 * call these first and then read their own columns from the same row; equals, hashCode and find
 * all go by id alone.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public abstract class BusinessObject {

    /**
     * Stays -1 when the object is built without a row, or when the column set leaves out id.
     */
    private int id = -1;
    private Date modified_on;
    private String modified_by;

    public BusinessObject() {
    }

    public BusinessObject(ResultSet rs) throws SQLException {
        this(rs,Util.createStringSet("id","modified_on","modified_by"));
    }

    /**
     * Reads only the columns named in cols, so a query selecting a subset of columns can still
     * build the object.
     */
    public BusinessObject(ResultSet rs, Set<String> cols) throws SQLException {
        if(cols.contains("id")) {
            setId(rs.getInt("id"));
        }
        if(cols.contains("modified_on")) {
            setModified_on(Util.timeStampToSqlDate(rs.getTimestamp("modified_on")));
        }
        if(cols.contains("modified_by")) {
            setModified_by(rs.getString("modified_by"));
        }
    }

    public BusinessObject(BusinessObject b) {
        if(b == null) return;
        setId(b.getId());
        setModified_on(b.getModified_on());
        setModified_by(b.getModified_by());
    }
    
    /**
     * Linear scan that returns the first element whose id equals id, or null when the list or id
     * is null or nothing matches.
     */
    public static BusinessObject find(List<? extends BusinessObject> objects, Integer id) {
        if(objects == null || id == null) return null;
        for(BusinessObject o : objects) {
            if(o.getId() == id) {
                return o;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        if(!(o instanceof BusinessObject)) return false;
        return ((BusinessObject)o).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Depends on id only, matching equals: id -1 gives 37*5-1 = 184.
        int hash = 5;
        hash = 37 * hash + getId();
        return hash;
    }

    public void setProperty(String property, Object value) {
    }

    public Object getProperty(String property){
        return null;
    }

    public Date getModified_on() {
        return modified_on;
    }

    public void setModified_on(Date modified_on) {
        this.modified_on = modified_on;
    }

    public String getModified_by() {
        return modified_by;
    }

    public void setModified_by(String modified_by) {
        this.modified_by = modified_by;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
