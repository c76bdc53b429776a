/*
 * Maps one row of a funeral query result onto a Java object that adds death, burial and
 * deceased-person details to the fields of DomEvent. Each constructor passes the ResultSet to the
 * DomEvent constructor first and then copies this class's columns into its fields through the
 * setters. The one-argument constructor reads every column named by the label constants. The
 * set-taking constructor reads only the labels listed in the set, so callers can load partial
 * rows. Every field is a reference type, and null means the value was absent, NULL in the row, or
 * never set.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Extends DomEvent, so docNr and the congregation-name accessors it overrides come from that
 * superclass; only the fields declared below are stored here.
 */
public class DomFuneral extends DomEvent {

    /**
     * Column labels shared by both constructors; the set-taking constructor matches them against
     * its set with exact, case-sensitive string equality.
     */
    public static final String PERSON_ID = "person_id";
    public static final String DOC_NR = "doc_nr";
    public static final String DEATH_TIME = "death_time";
    public static final String DEATH_PLACE = "death_place";
    public static final String DEATH_CERT_NO = "death_cert_no";
    public static final String DEATH_REASON = "death_reason";
    public static final String BURIAL_PERMISSION = "burial_permission";
    public static final String CREMATION_TIME = "cremation_time";
    public static final String BURIAL_TIME = "burial_time";
    public static final String GRAVE_LOCATION = "grave_location";
    public static final String IS_REBURIAL = "is_reburial";
    public static final String MODIFIED_COMMENT = "modified_comment";
    public static final String PERSON_LASTNAME = "person_lastname";
    public static final String PERSON_FIRSTNAME = "person_firstname";
    public static final String PERSON_BIRTHDATE = "person_birthdate";
    public static final String PERSON_CODE = "person_code";
    public static final String CONGREGATION_NAME = "congregation_name";
    /**
     * All fields are boxed or reference types so a SQL NULL can stay null; the no-argument
     * constructor leaves every field null.
     */
    private Integer personId;
    private String personLastName;
    private String personFirstName;
    private String personCode;
    private Date deathDate;
    private String deathPlace;
    private String deathCertNo;
    private String deathReason;
    private Boolean burialPermission;
    private Date cremationTime;
    private Date burialTime;
    private String graveLocation;
    private Boolean isReburial;
    private String modifiedComment;
    private Date personBirthDate;
    private String congregationName;

    public DomFuneral() {
    }

    /**
     * Needs every labelled column in the row: under JDBC, asking for a label the result set lacks
     * throws SQLException. Reads from the row the cursor currently points at, so the caller must
     * have moved it there, for example with next().
     */
    public DomFuneral(ResultSet rs) throws SQLException {
        super(rs);
        // getInt returns 0 for SQL NULL, so getObject is checked first to keep a missing person as
        // null instead of id 0.
        setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
        // setDocNr is not declared in this class; it is inherited, so this value goes to the
        // superclass's storage.
        setDocNr(rs.getString(DOC_NR));
        setPersonLastName(rs.getString(PERSON_LASTNAME));
        setPersonFirstName(rs.getString(PERSON_FIRSTNAME));
        setPersonCode(rs.getString(PERSON_CODE));
        // The DEATH_TIME column is read with getDate and lands in deathDate as a java.sql.Date.
        setDeathDate(rs.getDate(DEATH_TIME));
        setDeathPlace(rs.getString(DEATH_PLACE));
        setDeathCertNo(rs.getString(DEATH_CERT_NO));
        setDeathReason(rs.getString(DEATH_REASON));
        // Same NULL guard as the person id: getBoolean would turn NULL into false, which reads as
        // "permission refused" instead of "unknown".
        setBurialPermission(rs.getObject(BURIAL_PERMISSION) == null ? null : rs.getBoolean(BURIAL_PERMISSION));
        setCremationTime(rs.getDate(CREMATION_TIME));
        setBurialTime(rs.getDate(BURIAL_TIME));
        setGraveLocation(rs.getString(GRAVE_LOCATION));
        // NULL-guarded like burialPermission, so isReburial() can return null as well as true or
        // false.
        setIsReburial(rs.getObject(IS_REBURIAL) == null ? null : rs.getBoolean(IS_REBURIAL));
        setModifiedComment(rs.getString(MODIFIED_COMMENT));
        setPersonBirthDate(rs.getDate(PERSON_BIRTHDATE));
        setCongregationName(rs.getString(CONGREGATION_NAME));
    }

    /**
     * Each column is read only when its label is in cols, so a query that selects a subset does
     * not throw on missing labels; fields whose labels are absent keep their previous value, which
     * is null for a new object. For example, cols = {"person_id", "burial_time"} fills only
     * personId and burialTime besides whatever the DomEvent constructor reads.
     */
    public DomFuneral(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains(PERSON_ID)) {
            setPersonId(rs.getObject(PERSON_ID) == null ? null : rs.getInt(PERSON_ID));
        }
        if (cols.contains(DOC_NR)) {
            setDocNr(rs.getString(DOC_NR));
        }
        if (cols.contains(PERSON_LASTNAME)) {
            setPersonLastName(rs.getString(PERSON_LASTNAME));
        }
        if (cols.contains(PERSON_FIRSTNAME)) {
            setPersonFirstName(rs.getString(PERSON_FIRSTNAME));
        }
        if (cols.contains(PERSON_CODE)) {
            setPersonCode(rs.getString(PERSON_CODE));
        }
        if (cols.contains(DEATH_TIME)) {
            setDeathDate(rs.getDate(DEATH_TIME));
        }
        if (cols.contains(DEATH_PLACE)) {
            setDeathPlace(rs.getString(DEATH_PLACE));
        }
        if (cols.contains(DEATH_CERT_NO)) {
            setDeathCertNo(rs.getString(DEATH_CERT_NO));
        }
        if (cols.contains(DEATH_REASON)) {
            setDeathReason(rs.getString(DEATH_REASON));
        }
        if (cols.contains(BURIAL_PERMISSION)) {
            setBurialPermission(rs.getObject(BURIAL_PERMISSION) == null ? null : rs.getBoolean(BURIAL_PERMISSION));
        }
        if (cols.contains(CREMATION_TIME)) {
            setCremationTime(rs.getDate(CREMATION_TIME));
        }
        if (cols.contains(BURIAL_TIME)) {
            setBurialTime(rs.getDate(BURIAL_TIME));
        }
        if (cols.contains(GRAVE_LOCATION)) {
            setGraveLocation(rs.getString(GRAVE_LOCATION));
        }
        if (cols.contains(IS_REBURIAL)) {
            setIsReburial(rs.getObject(IS_REBURIAL) == null ? null : rs.getBoolean(IS_REBURIAL));
        }
        if (cols.contains(MODIFIED_COMMENT)) {
            setModifiedComment(rs.getString(MODIFIED_COMMENT));
        }
        if (cols.contains(PERSON_BIRTHDATE)) {
            setPersonBirthDate(rs.getDate(PERSON_BIRTHDATE));
        }
        if (cols.contains(CONGREGATION_NAME)) {
            setCongregationName(rs.getString(CONGREGATION_NAME));
        }
    }

    /**
     * Overrides the superclass accessor so the congregation name is kept in this class's
     * congregationName field, which both constructors fill from CONGREGATION_NAME.
     */
    @Override
    public String getCongregationName() {
        return congregationName;
    }

    @Override
    public void setCongregationName(String congregationName) {
        this.congregationName = congregationName;
    }

    public Date getPersonBirthDate() {
        return personBirthDate;
    }

    public void setPersonBirthDate(Date personBirthDate) {
        this.personBirthDate = personBirthDate;
    }

    public Boolean getBurialPermission() {
        return burialPermission;
    }

    public void setBurialPermission(Boolean burialPermission) {
        this.burialPermission = burialPermission;
    }

    public Date getBurialTime() {
        return burialTime;
    }

    public void setBurialTime(Date burialTime) {
        this.burialTime = burialTime;
    }

    public Date getCremationTime() {
        return cremationTime;
    }

    public void setCremationTime(Date cremationTime) {
        this.cremationTime = cremationTime;
    }

    public String getDeathCertNo() {
        return deathCertNo;
    }

    public void setDeathCertNo(String deathCertNo) {
        this.deathCertNo = deathCertNo;
    }

    public Date getDeathDate() {
        return deathDate;
    }

    public void setDeathDate(Date deathDate) {
        this.deathDate = deathDate;
    }

    public String getDeathPlace() {
        return deathPlace;
    }

    public void setDeathPlace(String deathPlace) {
        this.deathPlace = deathPlace;
    }

    public String getDeathReason() {
        return deathReason;
    }

    public void setDeathReason(String deathReason) {
        this.deathReason = deathReason;
    }

    public String getGraveLocation() {
        return graveLocation;
    }

    public void setGraveLocation(String graveLocation) {
        this.graveLocation = graveLocation;
    }

    /**
     * Returns a Boolean that may be null, so a caller that writes if (f.isReburial()) throws
     * NullPointerException when the value is unknown.
     */
    public Boolean isReburial() {
        return isReburial;
    }

    public void setIsReburial(Boolean isReburial) {
        this.isReburial = isReburial;
    }

    public String getModifiedComment() {
        return modifiedComment;
    }

    public void setModifiedComment(String modifiedComment) {
        this.modifiedComment = modifiedComment;
    }

    /**
     * Returns null when the row had no person, never 0.
     */
    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public String getPersonFirstName() {
        return personFirstName;
    }

    public void setPersonFirstName(String personFirstName) {
        this.personFirstName = personFirstName;
    }

    public String getPersonLastName() {
        return personLastName;
    }

    public void setPersonLastName(String personLastName) {
        this.personLastName = personLastName;
    }

    public String getPersonCode() {
        return personCode;
    }

    public void setPersonCode(String personCode) {
        this.personCode = personCode;
    }
}
