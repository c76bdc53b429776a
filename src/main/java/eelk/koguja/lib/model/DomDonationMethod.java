/*
 * Holds a donation method: a name, an optional congregation and bank, an account number and a
 * comment. It can be read from a full result row, from a row with only some columns, or copied
 * with clone.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomDonationMethod extends BusinessObject {

	private String name;
	/**
	 * These are declared as Integer, but the setters take int. So after reading from a row they
	 * hold 0 for SQL NULL, never null. Only a default-constructed object leaves them null.
	 */
	private Integer congregationId;
	private Integer bankId;
	private String bankAccountNo;
	private String comment;

	public DomDonationMethod() {
	}

	public DomDonationMethod(ResultSet rs) throws SQLException {
		super(rs);
		setName(rs.getString("name"));
		setCongregationId(rs.getInt("congregation_id"));
		setBankId(rs.getInt("bank_id"));
		setBankAccountNo(rs.getString("bank_account_no"));
		setComment(rs.getString("comment"));
	}

	/**
	 * A field is set only when its column name is in cols. Missing columns leave the field at its
	 * default, so the object counts as null for those fields.
	 */
	public DomDonationMethod(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("name"))
			setName(rs.getString("name"));
		if (cols.contains("congregation_id"))
			setCongregationId(rs.getInt("congregation_id"));
		if (cols.contains("bank_id"))
			setBankId(rs.getInt("bank_id"));
		if (cols.contains("bank_account_no"))
			setBankAccountNo(rs.getString("bank_account_no"));
		if (cols.contains("comment"))
			setComment(rs.getString("comment"));
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setBankAccountNo(String bank_account_no) {
		this.bankAccountNo = bank_account_no;
	}

	public void setBankId(int bank_id) {
		this.bankId = bank_id;
	}

	public void setCongregationId(int congregation_id) {
		this.congregationId = congregation_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public Integer getBankId() {
		return bankId;
	}

	public String getBankAccountNo() {
		return bankAccountNo;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Returns the name, so it is null until a name is set.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Builds a new object field by field instead of calling super.clone(). The copied fields are
	 * id, the fields of this class and the modified_by/modified_on pair.
	 */
	public DomDonationMethod clone() {
		DomDonationMethod clone = new DomDonationMethod();
		clone.setId(getId());
		clone.setName(getName());
		// Both Integer fields are assigned directly, because the int setters would unbox a null
		// and throw NullPointerException.
		clone.congregationId = getCongregationId();
		clone.bankId = getBankId();
		clone.setBankAccountNo(getBankAccountNo());
		clone.setComment(getComment());
		clone.setModified_by(getModified_by());
		clone.setModified_on(getModified_on());
		return clone;
	}
}
