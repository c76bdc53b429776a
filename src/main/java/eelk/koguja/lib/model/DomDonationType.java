/*
 * Holds a donation type: a name plus the isMbsDonation flag. It is read from a full or partial
 * result row, or copied with clone.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomDonationType extends BusinessObject {

	String name;
	Boolean isMbsDonation;

	public DomDonationType() {
	}

	public DomDonationType(ResultSet rs) throws SQLException {
		super(rs);
		setName(rs.getString("name"));
		// getBoolean returns false for SQL NULL. So the flag is null only on a default-constructed
		// object, or when the column is missing from the partial-row constructor.
		setIsMbsDonation(rs.getBoolean("is_mbs_donation"));
	}

	public DomDonationType(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("name"))
			setName(rs.getString("name"));
		if (cols.contains("is_mbs_donation"))
			setIsMbsDonation(rs.getBoolean("is_mbs_donation"));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsMbsDonation() {
		return isMbsDonation;
	}

	public void setIsMbsDonation(Boolean isMbsDonation) {
		this.isMbsDonation = isMbsDonation;
	}

	public String toString() {
		return name;
	}

	/**
	 * Copies the id, name, flag and the modified_by/modified_on pair into a fresh instance.
	 */
	public DomDonationType clone() {
		DomDonationType clone = new DomDonationType();
		clone.setId(getId());
		clone.setName(getName());
		clone.setIsMbsDonation(getIsMbsDonation());
		clone.setModified_by(getModified_by());
		clone.setModified_on(getModified_on());
		return clone;
	}
}
