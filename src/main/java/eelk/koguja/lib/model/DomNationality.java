/*
 * Nationality whose only own field is its name, read from the name column.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomNationality extends BusinessObject {
    
    private String name;

    public DomNationality() {
    }

    public DomNationality(ResultSet rs) throws SQLException {
        super(rs);
        // Reads name unconditionally, so the row must have that column; the cols constructor reads
        // it only when the column is listed.
        setName(rs.getString("name"));
    }

    public DomNationality(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("name")) {
            setName(rs.getString("name"));
        }
    }

    @Override
    public String toString() {
        // The name serves as the display text, and it is null when never set.
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
