/*
 * Models one donation: who gave it (a person, a group or an unknown donor), to which congregation,
 * when, how much and how it was paid, plus its type, intended use, tax-return flag and book and
 * page references. Rows are loaded from a full result set or from a column subset. Nullable
 * numeric and boolean columns are read through getObject first, so SQL NULL stays null.
 * getINF4Line turns a person's tax-returnable donation into one semicolon-separated line of name,
 * personal code and amount, formatted by the caller's DecimalFormat.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.PersonCode;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Set;

/**
 * Annetus
 */
public class DomDonation extends BusinessObject {

    // annetuse kellelt
    public static final int P_DONATOR_PERSON = 0;
    public static final int P_DONATOR_GROUP = 1;
    public static final int P_DONATOR_ANON = 2;
    
    // annetuse makseviisid
    public static final int PAYMENT_METHOD_BANK = 0;
    public static final int PAYMENT_METHOD_CASH = 1;
    
    // atribuudid
    private String docNr;
    private Integer typeId;
    /**
     * Set only through setIsMbsDonation; neither result-set constructor reads a column for it, so
     * a loaded donation leaves it null.
     */
    private Boolean isMbsDonation;
    private Integer intendedUseId;
    /**
     * Holds one of the P_DONATOR_ values. getINF4Line tests the literal 0, which is the value of
     * P_DONATOR_PERSON, so renumbering those constants would change which donations it reports.
     */
    private Integer donationFrom; // kelt: isik (person), rühm (group), tundmatu (anonymous)
    private Integer personId;
    /**
     * The donor's name, birth date and code are stored on the donation itself. getINF4Line reads
     * them from here and does not use personId.
     */
    private String personFirstName;
    private String personLastName;
    private Date personBirthDate;
    private String personCode;
    private Integer groupId;
    private String groupName;
    private Integer congregationId;
    private Date donationDate;
    private String donationObject;
    /**
     * BigDecimal keeps the exact amount; getINF4Line converts it to double only for formatting.
     */
    private BigDecimal amount;
    private Boolean isApproxAmount;
    private Boolean isTaxReturned;
    private Integer paymentMethod; // 0 - pangas, 1 - sularaha
    private String comment;
    private String book;
    private String page;
    private String modifiedComment;

    public DomDonation() {
    }

    /**
     * String and date columns already come back as null from getString and getDate. Int and
     * boolean columns are tested with getObject first, because getInt and getBoolean return 0 and
     * false for SQL NULL. Every column named here must be in the row, or reading it throws
     * SQLException.
     */
    public DomDonation(ResultSet rs) throws SQLException {
        super(rs);
        setDocNr(rs.getString("doc_nr"));
        setTypeId(rs.getObject("type_id") == null ? null : rs.getInt("type_id"));
        setIntendedUseId(rs.getObject("intended_use_id") == null ? null : rs.getInt("intended_use_id"));
        setDonationFrom(rs.getObject("donation_from") == null ? null : rs.getInt("donation_from"));
        setPersonId(rs.getObject("person_id") == null ? null : rs.getInt("person_id"));
        setPersonFirstName(rs.getString("person_firstname"));
        setPersonLastName(rs.getString("person_lastname"));
        setPersonBirthDate(rs.getDate("person_birthdate"));
        setPersonCode(rs.getString("person_code"));
        setGroupId(rs.getObject("group_id") == null ? null : rs.getInt("group_id"));
        setGroupName(rs.getString("group_name"));
        setCongregationId(rs.getObject("congregation_id") == null ? null : rs.getInt("congregation_id"));
        setDonationDate(rs.getDate("donation_date"));
        setDonationObject(rs.getString("donation_object"));
        setAmount(rs.getObject("amount") == null ? null : rs.getBigDecimal("amount"));
        setIsApproxAmount(rs.getObject("is_approx_amount") == null ? null : rs.getBoolean("is_approx_amount"));
        setIsTaxReturned(rs.getObject("is_tax_returned") == null ? null : rs.getBoolean("is_tax_returned"));
        setPaymentMethod(rs.getObject("payment_method") == null ? null : rs.getInt("payment_method"));
        setComment(rs.getString("comment"));
        setBook(rs.getString("book"));
        setPage(rs.getString("page"));
        setModifiedComment(rs.getString("modified_comment"));
    }

    /**
     * Uses the same mapping, but reads each column only if cols names it. Missing columns leave
     * their fields null, so a caller can load a partial row, for example only doc_nr and amount,
     * without errors.
     */
    public DomDonation(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);
        if (cols.contains("doc_nr")) {
            setDocNr(rs.getString("doc_nr"));
        }
        if (cols.contains("type_id")) {
            setTypeId(rs.getObject("type_id") == null ? null : rs.getInt("type_id"));
        }
        if (cols.contains("intended_use_id")) {
            setIntendedUseId(rs.getObject("intended_use_id") == null ? null : rs.getInt("intended_use_id"));
        }
        if (cols.contains("donation_from")) {
            setDonationFrom(rs.getObject("donation_from") == null ? null : rs.getInt("donation_from"));
        }
        if (cols.contains("person_id")) {
            setPersonId(rs.getObject("person_id") == null ? null : rs.getInt("person_id"));
        }
        if (cols.contains("person_firstname")) {
            setPersonFirstName(rs.getString("person_firstname"));
        }
        if (cols.contains("person_lastname")) {
            setPersonLastName(rs.getString("person_lastname"));
        }
        if (cols.contains("person_birthdate")) {
            setPersonBirthDate(rs.getDate("person_birthdate"));
        }
        if (cols.contains("person_code")) {
            setPersonCode(rs.getString("person_code"));
        }
        if (cols.contains("group_id")) {
            setGroupId(rs.getObject("group_id") == null ? null : rs.getInt("group_id"));
        }
        if (cols.contains("group_name")) {
            setGroupName(rs.getString("group_name"));
        }
        if (cols.contains("congregation_id")) {
            setCongregationId(rs.getObject("congregation_id") == null ? null : rs.getInt("congregation_id"));
        }
        if (cols.contains("donation_date")) {
            setDonationDate(rs.getDate("donation_date"));
        }
        if (cols.contains("donation_object")) {
            setDonationObject(rs.getString("donation_object"));
        }
        if (cols.contains("amount")) {
            setAmount(rs.getObject("amount") == null ? null : rs.getBigDecimal("amount"));
        }
        if (cols.contains("is_approx_amount")) {
            setIsApproxAmount(rs.getObject("is_approx_amount") == null ? null : rs.getBoolean("is_approx_amount"));
        }
        if (cols.contains("is_tax_returned")) {
            setIsTaxReturned(rs.getObject("is_tax_returned") == null ? null : rs.getBoolean("is_tax_returned"));
        }
        if (cols.contains("payment_method")) {
            setPaymentMethod(rs.getObject("payment_method") == null ? null : rs.getInt("payment_method"));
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
     * INF4 rida kujul "eesnimi perenimi;isikukood;summa". Tagastab null, kui
     * annetus pole isikult, maksu ei tagastata voi moni andmevali puudub.
     */
    public String getINF4Line(DecimalFormat decimalFormat) {
        // Only donations from a single person (donationFrom 0) qualify; a null value, or the group
        // or anonymous value, returns null at once.
        if (this.getDonationFrom() == null || this.getDonationFrom() != 0) {
            return null;
        }
        // A null tax flag counts as not returned.
        if (this.isTaxReturned() == null || !this.isTaxReturned()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Each required field is checked as it is appended, and the first missing one discards the
        // partial buffer and returns null. Empty strings are not null and pass, so an empty first
        // name gives a line that starts with a space.
        if (this.getPersonFirstName() != null) {
            result.append(this.getPersonFirstName()).append(" ");
        } else {
            return null;
        }
        if (this.getPersonLastName() != null) {
            result.append(this.getPersonLastName());
        } else {
            return null;
        }
        result.append(";");
        // The personal code must be non-null and pass PersonCode.isCorrect; a code that fails the
        // check leaves the donation out.
        if (this.getPersonCode() != null && PersonCode.isCorrect(this.getPersonCode())) {
            result.append(this.getPersonCode());
        } else {
            return null;
        }
        result.append(";");
        if (this.getAmount() != null) {
            // The amount goes through doubleValue before formatting, so the decimalFormat pattern
            // decides the rounding and the separator. Example: an amount of 25.5 with pattern
            // "0.00" and a dot separator gives "25.50". With first name F, last name L and code C,
            // the line is "F L;C;25.50".
            result.append(decimalFormat.format(this.getAmount().doubleValue()));
        } else {
            return null;
        }
        return result.toString();
    }

    public String getModifiedComment() {
        return modifiedComment;
    }

    public void setModifiedComment(String modifiedComment) {
        this.modifiedComment = modifiedComment;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getCongregationId() {
        return congregationId;
    }

    public void setCongregationId(Integer congregationId) {
        this.congregationId = congregationId;
    }

    public Date getDonationDate() {
        return donationDate;
    }

    public void setDonationDate(Date donationDate) {
        this.donationDate = donationDate;
    }

    public Integer getDonationFrom() {
        return donationFrom;
    }

    public void setDonationFrom(Integer donationFrom) {
        this.donationFrom = donationFrom;
    }

    public Integer getIntendedUseId() {
        return intendedUseId;
    }

    public void setIntendedUseId(Integer donationIntendedUseId) {
        this.intendedUseId = donationIntendedUseId;
    }

    public String getDonationObject() {
        return donationObject;
    }

    public void setDonationObject(String donationObject) {
        this.donationObject = donationObject;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer donationTypeId) {
        this.typeId = donationTypeId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns a boxed Boolean that is null when the column was NULL or was not loaded. Callers
     * that test it in a condition must check for null first, as getINF4Line does with
     * isTaxReturned.
     */
    public Boolean isApproxAmount() {
        return isApproxAmount;
    }

    public void setIsApproxAmount(Boolean isApproxAmount) {
        this.isApproxAmount = isApproxAmount;
    }

    public Boolean isTaxReturned() {
        return isTaxReturned;
    }

    public void setIsTaxReturned(Boolean isTaxReturned) {
        this.isTaxReturned = isTaxReturned;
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

    /**
     * Returns one of the PAYMENT_METHOD_ values, or null when the value is unknown or was not
     * loaded; nothing here checks its range.
     */
    public Integer getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(Integer paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Boolean isMbsDonation() {
        return isMbsDonation;
    }

    public void setIsMbsDonation(Boolean isMbsDonation) {
        this.isMbsDonation = isMbsDonation;
    }

    public String getDocNr() {
        return docNr;
    }

    public void setDocNr(String docNr) {
        this.docNr = docNr;
    }

}
