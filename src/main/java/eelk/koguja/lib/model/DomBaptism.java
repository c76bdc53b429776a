/*
 * Baptism event record that adds to the DomEvent fields the donation, the baptised person's id,
 * name, birth date and personal code, a godfather flag and a comment on the change. It can be
 * filled from a full row, from a chosen column subset, or copied from another baptism.
 * hasEqualFields adds the person id and godfather flag to the event-level comparison.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomBaptism extends DomEvent {
    
    private Integer donationId;
    private Integer personId;
    private String personFirstName;
    private String personLastName;
    private Date personBirthDate;
    private String personCode;
    private Boolean isGodFather;
    private String modifiedComment;

    public DomBaptism() {
    }

    public DomBaptism(ResultSet rs) throws SQLException {
        super(rs);
        // getInt and getBoolean return 0 and false for SQL NULL, so each column is first checked
        // with getObject to keep a missing value as null.
        setDonationId(rs.getObject("donation_id") == null?null:rs.getInt("donation_id"));
        setPersonId(rs.getObject("person_id") == null?null:rs.getInt("person_id"));
        // setDocNr is inherited, since this class declares no such field.
        setDocNr(rs.getString("doc_nr"));
        setPersonFirstName(rs.getString("person_firstname"));
        setPersonLastName(rs.getString("person_lastname"));
        setPersonBirthDate(rs.getDate("person_birthdate"));
        setPersonCode(rs.getString("person_code"));
        setIsGodFather(rs.getObject("is_godfather") == null?null:rs.getBoolean("is_godfather"));
        setModifiedComment(rs.getString("modified_comment"));
    }

    /**
     * Performs the same reads as the full-row constructor, but each one only when its column name
     * is in cols, so a partial query leaves the other fields null.
     */
    public DomBaptism(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if(cols.contains("donation_id")) {
            setDonationId(rs.getObject("donation_id") == null?null:rs.getInt("donation_id"));
        }
        if(cols.contains("doc_nr")) {
            setDocNr(rs.getString("doc_nr"));
        }
        if(cols.contains("person_id")) {
            setPersonId(rs.getObject("person_id") == null?null:rs.getInt("person_id"));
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
        if(cols.contains("is_godfather")) {
            setIsGodFather(rs.getObject("is_godfather") == null?null:rs.getBoolean("is_godfather"));
        }
        if(cols.contains("modified_comment")) {
            setModifiedComment(rs.getString("modified_comment"));
        }
    }

    /**
     * Event fields are copied by the DomEvent copy constructor, and the eight fields of this class
     * are then assigned directly, sharing the birth Date reference with the source. With a null
     * argument only the super constructor runs.
     */
    public DomBaptism(DomBaptism baptism) {
        super(baptism);
        if(baptism == null) return;
        donationId = baptism.donationId;
        personId = baptism.personId;
        personFirstName = baptism.personFirstName;
        personLastName = baptism.personLastName;
        personBirthDate = baptism.personBirthDate;
        personCode = baptism.personCode;
        isGodFather = baptism.isGodFather;
        modifiedComment = baptism.modifiedComment;
    }

    /**
     * True only when equals holds, DomEvent's hasEqualFields holds, and both personId and
     * isGodFather compare as 0 under Util.compare. Donation, names, birth date, code and modified
     * comment are not compared here.
     */
    public boolean hasEqualFields(DomBaptism baptism) {
        return 
            equals(baptism) && super.hasEqualFields(baptism) && 
            Util.compare(personId,baptism.personId) == 0 &&
            Util.compare(isGodFather,baptism.isGodFather) == 0;
    }

    public Integer getDonationId() {
        return donationId;
    }

    public void setDonationId(Integer donationId) {
        this.donationId = donationId;
    }

    /**
     * Returns the Boolean as stored, so null means the flag was never set or was NULL in the row.
     */
    public Boolean isGodFather() {
        return isGodFather;
    }

    public void setIsGodFather(Boolean isGodFather) {
        this.isGodFather = isGodFather;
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
