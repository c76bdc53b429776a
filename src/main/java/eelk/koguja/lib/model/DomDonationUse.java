/*
 * Holds a donation's intended use: a name and the congregation it belongs to. It is read from a
 * full or partial result row, or copied with clone.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class DomDonationUse extends BusinessObject{

	String name;
	/**
	 * Declared as a primitive int, so a missing or SQL NULL congregation_id reads as 0.
	 */
	int congregationId;

	public DomDonationUse() {
	}
	
	public DomDonationUse(ResultSet rs) throws SQLException {
		super(rs);
		setName(rs.getString("name"));
		setCongregationId(rs.getInt("congregation_id"));
	}

	/**
	 * Each field is set only if cols contains its column name. Otherwise name stays null and
	 * congregationId stays 0.
	 */
	public DomDonationUse(ResultSet rs, Set<String> cols) throws SQLException {
		super(rs, cols);
		if (cols.contains("name"))
			setName(rs.getString("name"));
		if (cols.contains("congregation_id"))
			setCongregationId(rs.getInt("congregation_id"));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(int congregationId) {
		this.congregationId = congregationId;
	}

	public String toString() {
		return name;
	}

	/**
	 * Copies the id, name, congregation and the modified_by/modified_on pair into a new instance.
	 */
	public DomDonationUse clone() {
		DomDonationUse clone = new DomDonationUse();
		clone.setId(getId());
		clone.setName(getName());
		clone.setCongregationId(getCongregationId());
		clone.setModified_by(getModified_by());
		clone.setModified_on(getModified_on());
		return clone;
	}
}
