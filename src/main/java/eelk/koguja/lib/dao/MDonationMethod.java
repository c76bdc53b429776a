/*
 * Manages bank-account rows, handled here as donation methods, through the shared Model contract.
 * Listing and lookup read the bank_accounts table directly. Create, modify and delete call
 * database functions that also receive the current Session's congregation, which is separate from
 * the congregation stored on the account. listDonationMethods maps its rows through the static
 * fromResultSet with a fixed column set.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationMethodExpression;
import eelk.koguja.lib.search.DonationMethodResult;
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
 * Arvete halduse model.
 */
public class MDonationMethod extends Model<DomDonationMethod,DonationMethodExpression,DonationMethodResult> {
	
	/** Singlettoni instants. */
    private static MDonationMethod theInstance;
    
	/**
	 * Default konstruktor. Enamik objekte on modulis on defineeritud default konstruktori privaatseks,
	 * et mis objekti reaalsed esinemise arv alati 1.
	 */
	private MDonationMethod() {}
	
	/* Singlettoni instantsi nõudmine. */
	public static MDonationMethod instance() {
		if (theInstance == null) {
			theInstance = new MDonationMethod();
		}
		return theInstance;
	}
	
	/**
	 * Koguduse arvete nimekiri
	 */
	public static List<DomDonationMethod> listDonationMethods(int congregationId) throws SQLException {
		// Accounts with no congregation are shared and returned for every congregation, together
		// with the given congregation's own accounts; rows flagged deleted are left out.
		String sql = "SELECT id, name, congregation_id, bank_id, bank_account_no, comment FROM bank_accounts "
				+ "WHERE (congregation_id is null or congregation_id = ?) AND deleted=false";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, congregationId, Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		List<DomDonationMethod> lst = fromResultSet(rs, 
				Util.createStringSet("id", "name", "congregation_id", "bank_id", "bank_account_no", "comment"));
		rs.close();
		ps.close();
		return lst;
	}
	
	/**
	 * Reads the remaining rows of rs, each into one DomDonationMethod limited to the given
	 * columns; the caller closes rs.
	 */
	public static List<DomDonationMethod> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
        List<DomDonationMethod> result = new ArrayList<DomDonationMethod>();
        while (rs.next()) {
            result.add(new DomDonationMethod(rs, fields));
        }
        return result;
    }

	@Override
	public int create(DomDonationMethod object) throws SQLException {
		String sql = "{? = call create_bank_account(?,?,?,?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, object.getCongregationId(), Types.INTEGER);
		cs.setObject(3, object.getBankId(), Types.INTEGER);
		cs.setString(4, object.getName());
		cs.setString(5, object.getBankAccountNo());
		cs.setString(6, object.getComment());
		// The last argument is the session's congregation, not the account's own congregationId
		// bound at index 2.
		cs.setObject(7, Session.congregation().getId(), Types.INTEGER);
		cs.execute();
		int id = cs.getInt(1);
		cs.close();
		return id;
	}

	@Override
	public DomDonationMethod get(int objectID) throws SQLException, ObjectNotFound {
		// Unlike the listing, this lookup does not filter on deleted, so a flagged row is still
		// returned by its id.
		String sql = "SELECT * FROM bank_accounts WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		ResultSet rs = ps.executeQuery();
		DomDonationMethod result = null;
		if (rs.next()) {
			result = new DomDonationMethod(rs);
		}
		rs.close();
		ps.close();
		if (result == null) {
			throw new ObjectNotFound(objectID);
		}
		return result; 
	}
	
	@Override
	public void modify(DomDonationMethod object) throws SQLException {
		String sql = "{? = call modify_bank_account(?,?,?,?,?,?,?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setObject(2, object.getId(), Types.INTEGER);
		cs.setObject(3, object.getCongregationId(), Types.INTEGER);
		cs.setObject(4, object.getBankId(), Types.INTEGER);
		cs.setString(5, object.getName());
		cs.setString(6, object.getBankAccountNo());
		cs.setString(7, object.getComment());
		// The session congregation is bound with setInt here, while create binds it with
		// setObject.
		cs.setInt(8, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call remove_bank_account(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.setObject(1, objectID, Types.INTEGER);
		// Removal also passes the session's congregation to the database function.
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		cs.close();
	}

	@Override
	public List<DonationMethodResult> search(DonationMethodExpression expression)
			throws SQLException {
		return null;
	}
}
