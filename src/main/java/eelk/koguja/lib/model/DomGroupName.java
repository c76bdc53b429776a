/*
 * Holds a named group-name record loaded from a ResultSet's name column, in full or only when the
 * label is listed. clone copies the id, name and modification stamps into a new instance, and
 * toString returns the name itself.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomGroupName extends BusinessObject {

    private String name;

    public DomGroupName() {

    }

    public DomGroupName(ResultSet rs) throws SQLException {
        super(rs);
        setName(rs.getString("name"));
    }

    public DomGroupName(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("name")) {
            setName(rs.getString("name"));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public DomGroupName clone() {
        DomGroupName clone = new DomGroupName();
        clone.setId(getId());
        clone.setName(getName());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }
}
