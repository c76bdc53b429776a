/*
 * Holds one relationship between two persons: the two person ids, a type id, start and end dates,
 * and a comment. Values come from a full row, from the subset of columns named in a set, or from
 * setters. The column-label constants name the row columns for both row constructors. Nullable
 * integer columns are checked with getObject first, so SQL NULL stays null instead of becoming 0.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * System's relation between members
 */
public class DomRelationship extends BusinessObject {

    /**
     * Column labels shared by both row constructors.
     */
    public static final String PERSON1_ID = "person1_id";
    public static final String PERSON2_ID = "person2_id";
    public static final String TYPE_ID = "type_id";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String COMMENT = "comment";
    public static final int P_LEVEL_1 = 1;
    public static final int P_LEVEL_2 = 2;
    public static final int P_LEVEL_3 = 3;
    private Integer person1Id;
    private Integer person2Id;
    private Integer typeId;
    private Date startDate;
    private Date endDate;
    private String comment;

    public DomRelationship() {
    }

    /**
     * Needs every labelled column in the row. JDBC throws SQLException for a missing label, which
     * aborts construction.
     */
    public DomRelationship(ResultSet rs) throws SQLException {
        super(rs);

        // Without the getObject check, a missing person or type reference would read as id 0.
        setPerson1Id(rs.getObject(PERSON1_ID) == null ? null : rs.getInt(PERSON1_ID));
        setPerson2Id(rs.getObject(PERSON2_ID) == null ? null : rs.getInt(PERSON2_ID));

        setTypeId(rs.getObject(TYPE_ID) == null ? null : rs.getInt(TYPE_ID));

        // getDate returns null for SQL NULL, so an open start or end date stays null.
        setStartDate(rs.getDate(START_DATE));
        setEndDate(rs.getDate(END_DATE));

        setComment(rs.getString(COMMENT));
    }

    /**
     * Reads only the columns in cols; every other field keeps its null default.
     */
    public DomRelationship(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);

        if (cols.contains(PERSON1_ID)) {
            setPerson1Id(rs.getObject(PERSON1_ID) == null ? null : rs.getInt(PERSON1_ID));
        }
        if (cols.contains(PERSON2_ID)) {
            setPerson2Id(rs.getObject(PERSON2_ID) == null ? null : rs.getInt(PERSON2_ID));
        }

        if (cols.contains(TYPE_ID)) {
            setTypeId(rs.getObject(TYPE_ID) == null ? null : rs.getInt(TYPE_ID));
        }

        if (cols.contains(START_DATE)) {
            setStartDate(rs.getDate(START_DATE));
        }
        if (cols.contains(END_DATE)) {
            setEndDate(rs.getDate(END_DATE));
        }
        if (cols.contains(COMMENT)) {
            setComment(rs.getString(COMMENT));
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date selectedDate2) {
        this.endDate = selectedDate2;
    }

    public Integer getPerson1Id() {
        return person1Id;
    }

    public void setPerson1Id(Integer person1Id) {
        this.person1Id = person1Id;
    }

    public Integer getPerson2Id() {
        return person2Id;
    }

    public void setPerson2Id(Integer person2Id) {
        this.person2Id = person2Id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date selectedDate) {
        this.startDate = selectedDate;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer selectedTypeId) {
        this.typeId = selectedTypeId;
    }
}
