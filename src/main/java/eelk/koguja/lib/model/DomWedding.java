/*
 * Holds a wedding record on top of the shared event data: donation, bride and groom ids, personal
 * details of both parties, the civil registration of the marriage, a new congregation id and a
 * modification comment. Both constructors first let DomEvent read its columns, then read this
 * class's columns by the labels held in the string constants. Nullable numeric and boolean columns
 * are checked with getObject first so SQL NULL stays null. Book and page are kept in fields of
 * this class, overriding DomEvent's accessors, and neither constructor fills them.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomWedding extends DomEvent {

	/**
	 * These column labels are final instance fields, not static, so code outside the class needs a
	 * DomWedding instance to reach them.
	 */
	public final String DONATION_ID = "donation_id";
	public final String DOC_NR = "doc_nr";
	public final String BRIDE_ID = "bride_id";
	public final String BRIDE_LASTNAME = "bride_lastname";
	public final String BRIDE_FIRSTNAME = "bride_firstname";
	public final String BRIDE_BIRTHDATE = "bride_birthdate";
	public final String BRIDE_CODE = "bride_code";
	public final String BRIDE_MARITAL_STATUS = "bride_marital_status";

	public final String GROOM_ID = "groom_id";
	public final String GROOM_LASTNAME = "groom_lastname";
	public final String GROOM_FIRSTNAME = "groom_firstname";
	public final String GROOM_BIRTHDATE = "groom_birthdate";
	public final String GROOM_CODE = "groom_code";
	public final String GROOM_MARITAL_STATUS = "groom_marital_status";

	public final String NEW_CONGREGATION_ID = "new_congregation_id";

	public final String MARRIAGE_REGISTERED = "marriage_registered";
	public final String MARRIAGE_REG_DATE = "marriage_reg_date";
	public final String MARRIAGE_REG_PLACE = "marriage_reg_place";
	public final String MARRIAGE_CERT_NO = "marriage_cert_no";
	public final String MARRIAGE_CONVETION_VERIFIED = "marriage_convention_verified";
	
	public final String MODIFIED_COMMENT = "modified_comment";

	/**
	 * Ids and flags use wrapper types so a missing value is null rather than 0 or false.
	 */
	private Integer donationId;
	private Integer brideId;
	private Integer groomId;
	private Integer newCongregationId;
	private Boolean marriageRegistered;
	private Date marriageRegDate;
	private String marriageRegPlace;
	private String marriageCertNo;
	private Boolean marriageConvetionVerified;
	/**
	 * book and page are not read from any column by either constructor; they change only through
	 * their setters.
	 */
	private String book;
	private String page;
	
	private String modifiedComment;

	private String brideLastName;
	private String brideFirstName;
	private Date brideBirthdate;
	private Integer brideMaritalStatus;
	private String brideCode;
	
	private String groomLastName;
	private String groomFirstName;
	private Date groomBirthdate;
	private Integer groomMaritalStatus;
	private String groomCode;
	
	
	public DomWedding() {
		super();
	}

	/**
	 * Every listed column must exist in rs, otherwise the JDBC lookup throws SQLException; the
	 * cols constructor serves partial selects.
	 */
	public DomWedding(ResultSet rs) throws SQLException {
		super(rs);
		// Every nullable integer or boolean column follows this pattern: getObject tells SQL NULL
		// apart, since getInt and getBoolean would return 0 and false.
		setDonationId(rs.getObject(DONATION_ID) == null ? null : rs.getInt(DONATION_ID));
		setBrideId(rs.getObject(BRIDE_ID) == null ? null : rs.getInt(BRIDE_ID));
		setGroomId(rs.getObject(GROOM_ID) == null ? null : rs.getInt(GROOM_ID));
		// doc_nr goes through the inherited setDocNr, as no field for it is declared here.
		setDocNr(rs.getString(DOC_NR));
		
		setNewCongregationId(rs.getObject(NEW_CONGREGATION_ID) == null ? null : rs.getInt(NEW_CONGREGATION_ID));
		
		setMarriageRegistered(rs.getObject(MARRIAGE_REGISTERED) == null ? null : rs.getBoolean(MARRIAGE_REGISTERED));
		// Dates and strings come back as null for SQL NULL, so they need no getObject check.
		setMarriageRegDate(rs.getDate(MARRIAGE_REG_DATE));
		setMarriageRegPlace(rs.getString(MARRIAGE_REG_PLACE));
		setMarriageCertNo(rs.getString(MARRIAGE_CERT_NO));
		setMarriageConvetionVerified(rs.getObject(MARRIAGE_CONVETION_VERIFIED) == null ? null : rs.getBoolean(MARRIAGE_CONVETION_VERIFIED));
		
		setModifiedComment(rs.getString(MODIFIED_COMMENT));
		
		// Bride and groom columns are read as stored alongside brideId and groomId; the
		// constructor does not link or compare them.
		setBrideLastName(rs.getString(BRIDE_LASTNAME));
		setBrideFirstName(rs.getString(BRIDE_FIRSTNAME));
		setBrideBirthdate(rs.getDate(BRIDE_BIRTHDATE));
		setBrideCode(rs.getString(BRIDE_CODE));
		setBrideMaritalStatus(rs.getObject(BRIDE_MARITAL_STATUS) == null ? null : rs.getInt(BRIDE_MARITAL_STATUS));
		
		setGroomLastName(rs.getString(GROOM_LASTNAME));
		setGroomFirstName(rs.getString(GROOM_FIRSTNAME));
		setGroomBirthdate(rs.getDate(GROOM_BIRTHDATE));
		setGroomCode(rs.getString(GROOM_CODE));
		setGroomMaritalStatus(rs.getObject(GROOM_MARITAL_STATUS) == null ? null : rs.getInt(GROOM_MARITAL_STATUS));
		
	}

	public DomWedding(ResultSet rs, Set<String> cols) throws SQLException {
		// Every column here is read only when its label is in cols, and the rest keep their
		// initial null. A label listed in cols but absent from rs makes the driver throw
		// SQLException.
		super(rs, cols);
		if (cols.contains(DONATION_ID))
			setDonationId(rs.getObject(DONATION_ID) == null ? null : rs.getInt(DONATION_ID));
		if (cols.contains(BRIDE_ID))
			setBrideId(rs.getObject(BRIDE_ID) == null ? null : rs.getInt(BRIDE_ID));
		if (cols.contains(GROOM_ID))
			setGroomId(rs.getObject(GROOM_ID) == null ? null : rs.getInt(GROOM_ID));
		if (cols.contains(DOC_NR))
			setDocNr(rs.getString(DOC_NR));
		
		if (cols.contains(NEW_CONGREGATION_ID))
			setNewCongregationId(rs.getObject(NEW_CONGREGATION_ID) == null ? null : rs.getInt(NEW_CONGREGATION_ID));

		if (cols.contains(MARRIAGE_REGISTERED))
			setMarriageRegistered(rs.getObject(MARRIAGE_REGISTERED) == null ? null : rs.getBoolean(MARRIAGE_REGISTERED));
		if (cols.contains(MARRIAGE_REG_DATE))
			setMarriageRegDate(rs.getDate(MARRIAGE_REG_DATE));
		if (cols.contains(MARRIAGE_REG_PLACE))
			setMarriageRegPlace(rs.getString(MARRIAGE_REG_PLACE));
		if (cols.contains(MARRIAGE_CERT_NO))
			setMarriageCertNo(rs.getString(MARRIAGE_CERT_NO));
		if (cols.contains(MARRIAGE_CONVETION_VERIFIED))
			setMarriageConvetionVerified(rs.getObject(MARRIAGE_CONVETION_VERIFIED) == null ? null : rs.getBoolean(MARRIAGE_CONVETION_VERIFIED));
		
		if (cols.contains(MODIFIED_COMMENT))
			setModifiedComment(rs.getString(MODIFIED_COMMENT));
		
		if (cols.contains(BRIDE_LASTNAME))
			setBrideLastName(rs.getString(BRIDE_LASTNAME));
		if (cols.contains(BRIDE_FIRSTNAME))
			setBrideFirstName(rs.getString(BRIDE_FIRSTNAME));
		if (cols.contains(BRIDE_BIRTHDATE))
			setBrideBirthdate(rs.getDate(BRIDE_BIRTHDATE));
		if (cols.contains(BRIDE_CODE))
			setBrideCode(rs.getString(BRIDE_CODE));
		if (cols.contains(BRIDE_MARITAL_STATUS))
			setBrideMaritalStatus(rs.getObject(BRIDE_MARITAL_STATUS) == null ? null : rs.getInt(BRIDE_MARITAL_STATUS));
		
		if (cols.contains(GROOM_LASTNAME))
			setGroomLastName(rs.getString(GROOM_LASTNAME));
		if (cols.contains(GROOM_FIRSTNAME))
			setGroomFirstName(rs.getString(GROOM_FIRSTNAME));
		if (cols.contains(GROOM_BIRTHDATE))
			setGroomBirthdate(rs.getDate(GROOM_BIRTHDATE));
		if (cols.contains(GROOM_CODE))
			setGroomCode(rs.getString(GROOM_CODE));
		if (cols.contains(GROOM_MARITAL_STATUS))
			setGroomMaritalStatus(rs.getObject(GROOM_MARITAL_STATUS) == null ? null : rs.getInt(GROOM_MARITAL_STATUS));
	}

	/**
	 * Returns this class's own book field, which only setBook fills.
	 */
	@Override
	public String getBook() {
		return book;
	}

	@Override
	public void setBook(String book) {
		this.book = book;
	}

	public Date getBrideBirthdate() {
		return brideBirthdate;
	}

	public void setBrideBirthdate(Date brideBirthdate) {
		this.brideBirthdate = brideBirthdate;
	}

	public String getBrideCode() {
		return brideCode;
	}

	public void setBrideCode(String brideCode) {
		this.brideCode = brideCode;
	}

	public String getBrideFirstName() {
		return brideFirstName;
	}

	public void setBrideFirstName(String brideFirstName) {
		this.brideFirstName = brideFirstName;
	}

	/**
	 * Null when bride_id was NULL or not loaded; not updated by setBrideLastName or the other
	 * bride setters.
	 */
	public Integer getBrideId() {
		return brideId;
	}

	public void setBrideId(Integer brideId) {
		this.brideId = brideId;
	}

	/**
	 * Null when bride_marital_status was NULL or not loaded; the integer is stored as is without
	 * range checks.
	 */
	public Integer getBrideMaritalStatus() {
		return brideMaritalStatus;
	}

	public void setBrideMaritalStatus(Integer brideMaritalStatus) {
		this.brideMaritalStatus = brideMaritalStatus;
	}

	public String getBrideLastName() {
		return brideLastName;
	}

	public void setBrideLastName(String brideLastName) {
		this.brideLastName = brideLastName;
	}

	/**
	 * Null when donation_id was NULL or not loaded.
	 */
	public Integer getDonationId() {
		return donationId;
	}

	public void setDonationId(Integer donationId) {
		this.donationId = donationId;
	}

	public Date getGroomBirthdate() {
		return groomBirthdate;
	}

	public void setGroomBirthdate(Date groomBirthdate) {
		this.groomBirthdate = groomBirthdate;
	}

	public String getGroomCode() {
		return groomCode;
	}

	public void setGroomCode(String groomCode) {
		this.groomCode = groomCode;
	}

	public String getGroomFirstName() {
		return groomFirstName;
	}

	public void setGroomFirstName(String groomFirstName) {
		this.groomFirstName = groomFirstName;
	}

	/**
	 * Null when groom_id was NULL or not loaded; independent of the groom name, birthdate and code
	 * fields.
	 */
	public Integer getGroomId() {
		return groomId;
	}

	public void setGroomId(Integer groomId) {
		this.groomId = groomId;
	}

	/**
	 * Null when groom_marital_status was NULL or not loaded, stored as is like the bride's.
	 */
	public Integer getGroomMaritalStatus() {
		return groomMaritalStatus;
	}

	public void setGroomMaritalStatus(Integer groomMaritalStatus) {
		this.groomMaritalStatus = groomMaritalStatus;
	}

	public String getGroomLastName() {
		return groomLastName;
	}

	public void setGroomLastName(String groomLastName) {
		this.groomLastName = groomLastName;
	}

	public String getMarriageCertNo() {
		return marriageCertNo;
	}

	public void setMarriageCertNo(String marriageCertNo) {
		this.marriageCertNo = marriageCertNo;
	}

	/**
	 * Returns the wrapper, so null means the column was NULL or not loaded; unboxing it directly
	 * into boolean would throw NullPointerException.
	 */
	public Boolean isMarriageConvetionVerified() {
		return marriageConvetionVerified;
	}

	public void setMarriageConvetionVerified(Boolean marriageConvetionVerified) {
		this.marriageConvetionVerified = marriageConvetionVerified;
	}

	/**
	 * Null when marriage_reg_date was NULL or not loaded.
	 */
	public Date getMarriageRegDate() {
		return marriageRegDate;
	}

	public void setMarriageRegDate(Date marriageRegDate) {
		this.marriageRegDate = marriageRegDate;
	}

	/**
	 * Same null meaning as isMarriageConvetionVerified: a NULL or unloaded marriage_registered
	 * column gives null.
	 */
	public Boolean isMarriageRegistered() {
		return marriageRegistered;
	}

	public void setMarriageRegistered(Boolean marriageRegistered) {
		this.marriageRegistered = marriageRegistered;
	}

	public String getMarriageRegPlace() {
		return marriageRegPlace;
	}

	public void setMarriageRegPlace(String marriageRegPlace) {
		this.marriageRegPlace = marriageRegPlace;
	}

	/**
	 * Holds modified_comment from the row; nothing in this class fills it automatically.
	 */
	public String getModifiedComment() {
		return modifiedComment;
	}

	public void setModifiedComment(String modifiedComment) {
		this.modifiedComment = modifiedComment;
	}

	/**
	 * Null when new_congregation_id was NULL or not loaded.
	 */
	public Integer getNewCongregationId() {
		return newCongregationId;
	}

	public void setNewCongregationId(Integer newCongregationId) {
		this.newCongregationId = newCongregationId;
	}

	/**
	 * Returns this class's own page field, which only setPage fills.
	 */
	@Override
	public String getPage() {
		return page;
	}

	@Override
	public void setPage(String page) {
		this.page = page;
	}

}
