/*
 * Confirmation event record that adds to DomEvent the confirmed person's id, name, birth date and
 * personal code, a mark and a comment on the change. The full-row constructor reads every column
 * and passes each string through Util.c. The column-subset constructor reads only the listed
 * columns.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomConfirmation extends DomEvent {

    private Integer personId;
    private String personFirstName;
    private String personLastName;
    private Date personBirthDate;
    private String personCode;
    private String mark;
    private String modifiedComment;

    public DomConfirmation() {
    }

    public DomConfirmation(ResultSet rs) throws SQLException {
        super(rs);
        // Checked with getObject first because getInt returns 0 for SQL NULL, which would turn a
        // missing person into id 0.
        setPersonId(rs.getObject("person_id") == null?null:rs.getInt("person_id"));
        // Each string column goes through Util.c before it is stored; birth date and person id are
        // stored as read.
        setDocNr(Util.c(rs.getString("doc_nr")));
        setPersonFirstName(Util.c(rs.getString("person_firstname")));
        setPersonLastName(Util.c(rs.getString("person_lastname")));
        // getDate returns null for a NULL birth date, so no getObject check is needed.
        setPersonBirthDate(rs.getDate("person_birthdate"));
        setPersonCode(Util.c(rs.getString("person_code")));
        setMark(Util.c(rs.getString("mark")));
        setModifiedComment(Util.c(rs.getString("modified_comment")));
    }

    /**
     * Unlike the full-row constructor, this one passes only mark through Util.c; the other string
     * columns are stored exactly as the ResultSet returns them, and unlisted columns leave their
     * fields null.
     */
    public DomConfirmation(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("person_id")) {
            setPersonId(rs.getObject("person_id") == null?null:rs.getInt("person_id"));
        }
        if(cols.contains("doc_nr")) {
            setDocNr(rs.getString("doc_nr"));
        }
        if(cols.contains("person_firstname")) {
            setPersonFirstName(rs.getString("person_firstname"));
        }
        if(cols.contains("person_lastname")) {
            setPersonLastName(rs.getString("person_lastname"));
        }
        if(cols.contains("person_birthdate")) {
            setPersonBirthDate(rs.getDate("person_birthdate"));
        }
        if(cols.contains("person_code")) {
            setPersonCode(rs.getString("person_code"));
        }
        if(cols.contains("mark")) {
            setMark(Util.c(rs.getString("mark")));
        }
        if(cols.contains("modified_comment")) {
            setModifiedComment(rs.getString("modified_comment"));
        }
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getModifiedComment() {
        return modifiedComment;
    }

    public void setModifiedComment(String modifiedComment) {
        this.modifiedComment = modifiedComment;
    }

    public Date getPersonBirthDate() {
        return personBirthDate;
    }

    public void setPersonBirthDate(Date personBirthDate) {
        this.personBirthDate = personBirthDate;
    }

    public String getPersonCode() {
        return personCode;
    }

    public void setPersonCode(String personCode) {
        this.personCode = personCode;
    }

    public String getPersonFirstName() {
        return personFirstName;
    }

    public void setPersonFirstName(String personFirstName) {
        this.personFirstName = personFirstName;
    }

    /**
     * Null when the row had no person_id or the column was not read.
     */
    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public String getPersonLastName() {
        return personLastName;
    }

    public void setPersonLastName(String personLastName) {
        this.personLastName = personLastName;
    }

}
