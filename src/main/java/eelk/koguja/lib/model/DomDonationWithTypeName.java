/*
 * Donation read together with the name of its type, taken from the type_name column of the same
 * row.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Annetus koos annetuse liigi nimega (v_donations_and_types)
 */
public class DomDonationWithTypeName extends DomDonation {

	private String typeName;

	public DomDonationWithTypeName() {
	}

	public DomDonationWithTypeName(ResultSet rs) throws SQLException {
		super(rs);
		typeName = rs.getString("type_name");
	}

	public String getTypeName() {
		return typeName;
	}

}
