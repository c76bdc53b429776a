/*
 * Manages donation types through the shared Model contract. Listing reads the v_donation_types
 * view, while create, modify and delete call database functions with positional arguments. Each
 * type carries a name and an is_mbs_donation flag, which listDonationTypes can use to sort MBS
 * types first, and the static fromResultSet maps rows with the three selected columns.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationTypeExpression;
import eelk.koguja.lib.search.DonationTypeResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Annetuse liigi haldamine.
 */
public class MDonationType extends Model<DomDonationType,DonationTypeExpression,DonationTypeResult> {
	
	/** Singlettoni instants. */
    private static MDonationType theInstance;
    
	/**
	 * Default konstruktor. Enamik objekte on modulis on defineeritud default konstruktori privaatseks,
	 * et mis objekti reaalsed esinemise arv alati 1.
	 */
	private MDonationType() {}
	
	/* Singlettoni instantsi nõudmine. */
	public static MDonationType instance() {
		if (theInstance == null) {
			theInstance = new MDonationType();
		}
		return theInstance;
	}
	
	/**
	 * Annetuse liigi nimekiri.
	 * @param orderByMbs sees true järjestab esmalt MBS annetusi.
	 */
	public static List<DomDonationType> listDonationTypes(boolean orderByMbs) throws SQLException {
		String sql;
        // When true, is_mbs_donation DESC puts flagged types before unflagged ones, then sorts by
        // name within each group; when false, types are sorted by name only.
        if (orderByMbs) {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY is_mbs_donation DESC, name ASC";
		} else {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY name ASC";
		}
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		List<DomDonationType> lst = fromResultSet(rs, 
				Util.createStringSet("id", "name", "is_mbs_donation"));
		rs.close();
		ps.close();
		return lst;
	}
	
	/**
	 * Consumes the rest of rs, one DomDonationType per row limited to the given fields; the caller
	 * closes rs.
	 */
	public static List<DomDonationType> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomDonationType> result = new ArrayList<DomDonationType>();
        while (rs.next()) {
            result.add(new DomDonationType(rs, fields));
        }
        return result;
    }

	@Override
	public int create(DomDonationType object) throws SQLException {
		// The new type's id comes back as the function's integer result.
		String sql = "{? = call create_donation_type(?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setString(2, object.getName());
		cs.setBoolean(3, object.getIsMbsDonation());
		cs.execute();
		int id = cs.getInt(1);
		cs.close();
		return id;
	}

	@Override
	public DomDonationType get(int objectID) throws SQLException,
			ObjectNotFound {
		return null;
	}
	
	@Override
	public void modify(DomDonationType object) throws SQLException {
		// The integer result registered at 1 is not read by this method.
		String sql = "{? = call modify_donation_type(?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, object.getId(), Types.INTEGER);
		cs.setString(3, object.getName());
		cs.setBoolean(4, object.getIsMbsDonation());
		cs.execute();
		cs.close();

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// Deletion is a function call with a result slot that is registered but not read.
		String sql = "{? = call delete_donation_type(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, objectID, Types.INTEGER);
		cs.execute();
		cs.close();
	}

	@Override
	public List<DonationTypeResult> search(DonationTypeExpression expression)
			throws SQLException {
		return null;
	}
}
