/*
 * Named, ranked value read from a database row; the P_ constants give its column names and
 * DEFAULT_RANK the rank value 1.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomAttribute extends BusinessObject {

    // Property names, same as the DB column names.
    public static final String P_NAME = "name";
    public static final String P_RANK = "rank";
    public static final int DEFAULT_RANK = 1;
    
    private Integer rank;
    private String name;

    public DomAttribute() {
    }

    public DomAttribute(ResultSet rs) throws SQLException {
        super(rs);
        // Reading through getObject with the cast keeps an SQL NULL rank as null instead of 0, but
        // requires the driver to return an Integer for this column.
        setRank((Integer)rs.getObject("rank"));
        setName(rs.getString("name"));
    }

    public DomAttribute(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("rank")) {
            setRank((Integer)rs.getObject("rank"));
        }
        if(cols.contains("name")) {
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
    public DomAttribute clone() {
        DomAttribute clone = new DomAttribute();
        clone.setId(getId());
        clone.setRank(getRank());
        clone.setName(getName());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

}
