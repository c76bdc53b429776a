/*
 * Holds a group row: a display name, the id of a name record, and the owning congregation. The
 * constructors copy name, name_id and congregation_id from a ResultSet, either all of them or only
 * the labels in a given set. clone builds a fresh instance field by field, and toString shows the
 * name.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomGroup extends BusinessObject {

    private String name;
    /**
     * Primitive ints: getInt maps SQL NULL to 0, so a missing congregation or name id shows up as
     * 0 here.
     */
    private int congregationId;
    private int nameId;

    public DomGroup() {
    }

    public DomGroup(ResultSet rs) throws SQLException {
        super(rs);
        setName(rs.getString("name"));
        setNameId(rs.getInt("name_id"));
        setCongregationId(rs.getInt("congregation_id"));
    }

    public DomGroup(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("name")) {
            setName(rs.getString("name"));
        }
        if (cols.contains("congregation_id")) {
            setCongregationId(rs.getInt("congregation_id"));
        }
        if (cols.contains("name_id")) {
            setNameId(rs.getInt("name_id"));
        }
    }

    @Override
    public DomGroup clone() {
        DomGroup clone = new DomGroup();
        clone.setId(getId());
        clone.setNameId(getNameId());
        clone.setName(getName());
        clone.setCongregationId(getCongregationId());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCongregationId() {
        return congregationId;
    }

    public void setCongregationId(int congregationId) {
        this.congregationId = congregationId;
    }

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    @Override
    public String toString() {
        return name;
    }
}
