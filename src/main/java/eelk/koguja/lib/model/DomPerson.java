/*
 * Holds one person record, filled from a full database row, from a row whose available columns are
 * named in a set, or by copying another person. Both row constructors first pass the row to the
 * base class and then read each person column into its field. In the integer columns, SQL NULL
 * becomes a null field rather than zero. hasEqualFields extends the inherited equality with a
 * field-by-field comparison, and toString builds a display name from the first and last names.
 * Fields are plain mutable values with no validation, so callers keep any range, such as the sex
 * and marital status codes.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Person
 */
public class DomPerson extends BusinessObject {

    /**
     * Codes meant for the sex field. The setter accepts any Integer, so nothing here checks that
     * the value is one of these two.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    /**
     * Codes for the maritalStatus field, numbered from 0. Like the sex codes, the setter does not
     * enforce them.
     */
    public static final int SINGLE = 0;
    public static final int MARRIED = 1;
    public static final int DIVORCED = 2;
    public static final int WIDOW = 3;
    public static final int COMMONLAW = 4;
    private String firstName;
    private String lastName;
    private String maidenName;
    private String code;
    private Integer sex;
    private String birthPlace;
    private Date birthDate;
    private Date birthDateFuzzyEnd;
    private Date deathDate;
    private Date deathDateFuzzyEnd;
    private String membercard;
    private String profession;
    private Integer maritalStatus;
    private String email;
    private String link;
    private String phone;
    private Integer nationalityId;
    private Integer religionId;
    private String comment;
    private String book;
    private String page;
    private String modifiedComment;

    /**
     * Leaves every field null and runs the base class's no-argument constructor. Fields are then
     * filled through the setters.
     */
    public DomPerson() {
    }

    /**
     * Reads every person column, so the row must contain all of them. JDBC throws SQLException for
     * an unknown column label, which aborts construction.
     */
    public DomPerson(ResultSet rs) throws SQLException {
        super(rs);

        // A NULL name column becomes a null field. The value is stored as returned.
        setFirstName(rs.getString("firstname"));
        setLastName(rs.getString("lastname"));
        setMaidenName(rs.getString("maiden_name"));

        setCode(rs.getString("code"));
        // getInt returns 0 for SQL NULL, so getObject is checked first. Without it, an unset sex
        // would read as 0, which is MALE.
        setSex(rs.getObject("sex") == null ? null : rs.getInt("sex"));
        setBirthPlace(rs.getString("birthplace"));
        // getDate already returns null for SQL NULL, so the date columns need no getObject check,
        // unlike the integer ones.
        setBirthDate(rs.getDate("birthdate"));
        setBirthDateFuzzyEnd(rs.getDate("birthdate_fuzzy_end"));
        setDeathDate(rs.getDate("deathdate"));
        setDeathDateFuzzyEnd(rs.getDate("deathdate_fuzzy_end"));
        setMembercard(rs.getString("membercard"));
        // Same null check as for sex: an unset status would otherwise become 0, which is SINGLE.
        setMaritalStatus(rs.getObject("marital_status") == null ? null : rs.getInt("marital_status"));
        setProfession(rs.getString("profession"));

        // The column label contains a hyphen, so the query must deliver the address under exactly
        // the label "e-mail".
        setEmail(rs.getString("e-mail"));
        setLink(rs.getString("link"));
        setPhone(rs.getString("phone"));

        // Keeps a missing nationality or religion reference as null instead of the id 0.
        setNationalityId(rs.getObject("nationality_id") == null ? null : rs.getInt("nationality_id"));
        setReligionId(rs.getObject("religion_id") == null ? null : rs.getInt("religion_id"));

        setComment(rs.getString("comment"));
        setBook(rs.getString("book"));
        setPage(rs.getString("page"));
        setModifiedComment(rs.getString("modified_comment"));
    }

    /**
     * Reads only the columns named in cols, so the same class serves queries that select a subset.
     * Fields whose columns are absent keep their null default. Labels in cols must match the
     * strings used here, including "e-mail".
     */
    public DomPerson(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);

        // Each check stands alone, so their order does not matter. A column missing from cols is
        // never requested from the ResultSet.
        if (cols.contains("firstname")) {
            setFirstName(rs.getString("firstname"));
        }
        if (cols.contains("lastname")) {
            setLastName(rs.getString("lastname"));
        }
        if (cols.contains("maiden_name")) {
            setMaidenName(rs.getString("maiden_name"));
        }
        if (cols.contains("code")) {
            setCode(rs.getString("code"));
        }
        if (cols.contains("sex")) {
            setSex(rs.getObject("sex") == null ? null : rs.getInt("sex"));
        }
        if (cols.contains("birthplace")) {
            setBirthPlace(rs.getString("birthplace"));
        }
        if (cols.contains("birthdate")) {
            setBirthDate(rs.getDate("birthdate"));
        }
        if (cols.contains("birthdate_fuzzy_end")) {
            setBirthDateFuzzyEnd(rs.getDate("birthdate_fuzzy_end"));
        }
        if (cols.contains("deathdate")) {
            setDeathDate(rs.getDate("deathdate"));
        }
        if (cols.contains("deathdate_fuzzy_end")) {
            setDeathDateFuzzyEnd(rs.getDate("deathdate_fuzzy_end"));
        }
        if (cols.contains("membercard")) {
            setMembercard(rs.getString("membercard"));
        }
        if (cols.contains("marital_status")) {
            // The same NULL-to-null mapping as in the full-row constructor, split over two lines.
            setMaritalStatus(rs.getObject("marital_status") == null
                    ? null : rs.getInt("marital_status"));
        }
        if (cols.contains("profession")) {
            setProfession(rs.getString("profession"));
        }

        if (cols.contains("e-mail")) {
            setEmail(rs.getString("e-mail"));
        }
        if (cols.contains("link")) {
            setLink(rs.getString("link"));
        }
        if (cols.contains("phone")) {
            setPhone(rs.getString("phone"));
        }

        if (cols.contains("nationality_id")) {
            setNationalityId(rs.getObject("nationality_id") == null
                    ? null : rs.getInt("nationality_id"));
        }
        if (cols.contains("religion_id")) {
            setReligionId(rs.getObject("religion_id") == null
                    ? null : rs.getInt("religion_id"));
        }

        if (cols.contains("comment")) {
            setComment(rs.getString("comment"));
        }
        if (cols.contains("book")) {
            setBook(rs.getString("book"));
        }
        if (cols.contains("page")) {
            setPage(rs.getString("page"));
        }
        if (cols.contains("modified_comment")) {
            setModifiedComment(rs.getString("modified_comment"));
        }
    }

    /**
     * Copies every field reference from the source. The java.sql.Date objects are shared with the
     * source, not cloned, so mutating one of them, for example with setTime, shows in both
     * persons.
     */
    public DomPerson(DomPerson person) {
        super(person);

        // With a null source, the base constructor still receives null and every person field here
        // stays null.
        if (person == null) {
            return;
        }

        this.firstName = person.firstName;
        this.lastName = person.lastName;
        this.maidenName = person.maidenName;

        this.code = person.code;
        this.sex = person.sex;
        this.birthPlace = person.birthPlace;
        this.birthDate = person.birthDate;
        this.birthDateFuzzyEnd = person.birthDateFuzzyEnd;
        this.deathDate = person.deathDate;
        this.deathDateFuzzyEnd = person.deathDateFuzzyEnd;
        this.membercard = person.membercard;
        this.maritalStatus = person.maritalStatus;
        this.profession = person.profession;

        this.email = person.email;
        this.link = person.link;
        this.phone = person.phone;

        this.nationalityId = person.nationalityId;
        this.religionId = person.religionId;

        this.comment = person.comment;
        this.book = person.book;
        this.page = person.page;
        this.modifiedComment = person.modifiedComment;
    }

    /**
     * Starts from the inherited equals and then requires each listed field to give 0 from
     * Util.compare. The && chain stops evaluating at the first false result, so later comparisons
     * are skipped once one differs.
     */
    public boolean hasEqualFields(DomPerson person) {
        boolean res = equals(person);

        res = res && Util.compare(firstName, person.firstName) == 0;
        res = res && Util.compare(lastName, person.lastName) == 0;
        res = res && Util.compare(maidenName, person.maidenName) == 0;

        res = res && Util.compare(code, person.code) == 0;
        res = res && Util.compare(sex, person.sex) == 0;
        res = res && Util.compare(birthPlace, person.birthPlace) == 0;
        res = res && Util.compare(birthDate, person.birthDate) == 0;
        res = res && Util.compare(birthDateFuzzyEnd, person.birthDateFuzzyEnd) == 0;
        res = res && Util.compare(deathDate, person.deathDate) == 0;
        res = res && Util.compare(deathDateFuzzyEnd, person.deathDateFuzzyEnd) == 0;
        res = res && Util.compare(membercard, person.membercard) == 0;
        res = res && Util.compare(maritalStatus, person.maritalStatus) == 0;
        res = res && Util.compare(profession, person.profession) == 0;

        res = res && Util.compare(email, person.email) == 0;
        res = res && Util.compare(link, person.link) == 0;
        res = res && Util.compare(phone, person.phone) == 0;

        res = res && Util.compare(nationalityId, person.nationalityId) == 0;
        res = res && Util.compare(religionId, person.religionId) == 0;

        res = res && Util.compare(comment, Util.c(person.comment)) == 0;
        res = res && Util.compare(book, person.book) == 0;
        res = res && Util.compare(page, person.page) == 0;

        return res;
    }

    /**
     * With no first name, the result is Util.d applied to the last name. Otherwise the raw last
     * name is appended after a space only when Util.c of it is non-null. For example, first "Mari"
     * and last "Tamm" give "Mari Tamm" in that case, and just "Mari" when Util.c returns null.
     */
    @Override
    public String toString() {
        String res = getFirstName();
        if (res == null) {
            return Util.d(getLastName());
        } else {
            res = Util.c(getLastName()) == null ? res : res + " " + getLastName();
            return res;
        }
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Date getBirthDateFuzzyEnd() {
        return birthDateFuzzyEnd;
    }

    public void setBirthDateFuzzyEnd(Date birthDate) {
        this.birthDateFuzzyEnd = birthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDeathDate() {
        return deathDate;
    }

    public void setDeathDate(Date deathDate) {
        this.deathDate = deathDate;
    }

    public Date getDeathDateFuzzyEnd() {
        return deathDateFuzzyEnd;
    }

    public void setDeathDateFuzzyEnd(Date deathDate) {
        this.deathDateFuzzyEnd = deathDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMembercard() {
        return membercard;
    }

    public void setMembercard(String membercard) {
        this.membercard = membercard;
    }

    public String getModifiedComment() {
        return modifiedComment;
    }

    public void setModifiedComment(String modifiedComment) {
        this.modifiedComment = modifiedComment;
    }

    public Integer getNationalityId() {
        return nationalityId;
    }

    public void setNationalityId(Integer nationalityId) {
        this.nationalityId = nationalityId;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(Integer maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public Integer getReligionId() {
        return religionId;
    }

    public void setReligionId(Integer religionId) {
        this.religionId = religionId;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }
}
