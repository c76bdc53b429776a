/*
 * Holds a location with a name and an optional owning congregation id, loaded from a ResultSet
 * either in full or by the labels present in a column set. congregation_id is checked for NULL
 * before getInt, so a location with no congregation keeps null instead of 0. toString passes the
 * name through Util.d.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomLocation extends BusinessObject {

    private String name;
    /**
     * Boxed so "no congregation" stays null; both constructors test getObject first because getInt
     * would give 0.
     */
    private Integer congregationId;

    public DomLocation() {
    }

    public DomLocation(ResultSet rs) throws SQLException {
        super(rs);
        setName(rs.getString("name"));
        setCongregationId(rs.getObject("congregation_id") == null ? null : rs.getInt("congregation_id"));
    }

    public DomLocation(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("name")) {
            setName(rs.getString("name"));
        }
        if (cols.contains("congregation_id")) {
            setCongregationId(rs.getObject("congregation_id") == null ? null : rs.getInt("congregation_id"));
        }
    }

    @Override
    public String toString() {
        return Util.d(getName());
    }

    public Integer getCongregationId() {
        return congregationId;
    }

    public void setCongregationId(Integer congregationId) {
        this.congregationId = congregationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
