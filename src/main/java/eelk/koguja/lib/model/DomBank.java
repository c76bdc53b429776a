/*
 * Bank record with a short name, full name, IBAN and SWIFT code. It is filled from a database row
 * or a chosen subset of its columns and duplicated by clone; toString shows only the short name.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomBank extends BusinessObject {

    // Property names, same as the DB column names.
    public static final String P_NAME = "name";
    public static final String P_SWIFT = "swift";
    public static final String P_IBAN = "iban";
    public static final String P_FNAME = "fullname";
    public static final int DEFAULT_RANK = 1;
    
    private String fullname;
    private String iban;
    private String swift;
    private String name;

    public DomBank() {
    }

    /**
     * Reads the base columns and all four bank columns, so the query must select every one of
     * them.
     */
    public DomBank(ResultSet rs) throws SQLException {
        super(rs);
        setIban(rs.getString("iban"));
        setSwift(rs.getString("swift"));
        setFullName(rs.getString("fullname"));
        setName(rs.getString("name"));
    }

    /**
     * Fields whose names are absent from cols keep null; the base fields follow the same rule in
     * the BusinessObject constructor.
     */
    public DomBank(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("iban")) {
            setIban(rs.getString("iban"));
        }
        if(cols.contains("swift")) {
            setSwift(rs.getString("swift"));
        }
        if(cols.contains("fullname")) {
            setFullName(rs.getString("fullname"));
        }
        if(cols.contains("name")) {
            setName(rs.getString("name"));
        }
    }

    public String getFullName() {
        return fullname;
    }

    public void setFullName(String fullname) {
        this.fullname = fullname;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getSwift() {
        return swift;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no name was read, so string concatenation with it yields the text null.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Copies all four bank fields plus id and modification data into a fresh DomBank through its
     * setters; the modification Date reference is shared with the source.
     */
    @Override
    public DomBank clone() {
        DomBank clone = new DomBank();
        clone.setId(getId());
        clone.setIban(getIban());
        clone.setSwift(getSwift());
        clone.setFullName(getFullName());
        clone.setName(getName());
        clone.setModified_by(getModified_by());
        clone.setModified_on(getModified_on());
        return clone;
    }

}
