/*
 * Holds a deanery, which here is only a name on top of BusinessObject's id and modification data.
 * It is loaded from whichever of its columns the result set provides.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Praostkond
 */
public class DomDeanery extends BusinessObject {

    // atribuudid
    private String name;

    public DomDeanery() {
    }

    public DomDeanery(ResultSet rs, Set<String> cols) throws SQLException {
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
    public DomDeanery clone() {
        DomDeanery clone = new DomDeanery();
        clone.setId(getId());
        clone.setName(getName());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }
}
