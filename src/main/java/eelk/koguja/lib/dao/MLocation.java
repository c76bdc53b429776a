/*
 * Reads and writes locations tied to the congregation of the current Session. The list and single
 * lookups query the v_locations view and map rows to DomLocation. create, modify and delete go
 * through stored routines, and the create and delete calls also receive the session congregation
 * id. Each method opens, runs and closes its own statement, so a Session with a congregation must
 * be in place before any call that reads it.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomLocation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MLocation
 *
 */
public class MLocation extends Model<DomLocation, Object, Object> {

	private static MLocation theInstance;

	private MLocation() {

	}

	public static List<DomLocation> listCurrentCongLocations() throws SQLException {
		// Restricts the list to the session's congregation, which is read from
		// Session.congregation() at call time.
		final String sql = "SELECT id, name FROM v_locations WHERE congregation_id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, Session.congregation().getId());
		ResultSet rs = ps.executeQuery();
		List<DomLocation> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
		rs.close();
		ps.close();
		return lst;
	}


	public static List<DomLocation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomLocation> result = new ArrayList<DomLocation>();
		while (rs.next()) result.add(new DomLocation(rs, fields));
		return result;
	}

	public static MLocation instance() {
		if (theInstance == null) theInstance = new MLocation();
		return theInstance;
	}

	@Override
	public int create(DomLocation object) throws SQLException {
		// Stays 0 when the name is null or empty or the object's congregation id is null. In those
		// cases the caller gets 0 and the object's id is left unchanged.
		int id = 0;
		if (object.getName() != null && ! object.getName().isEmpty()) {
			if (object.getCongregationId() != null) {
				// {? = call create_location(?,?,?)}
				final String sql = "{? = call create_location(?, ?, ?)}";
				CallableStatement cs = Session.prepareCall(sql);
				cs.registerOutParameter(1, java.sql.Types.INTEGER);
				// Argument 2 is the session's congregation and argument 3 is the congregation set
				// on the object; the two are read from different places and need not be equal.
				cs.setInt(2, Session.current().getCongregation().getId());
				cs.setInt(3, object.getCongregationId());
				cs.setString(4, object.getName());
				cs.execute();
				id = cs.getInt(1);
				// The generated id is written back into the object as well as returned.
				object.setId(id);
				cs.close();
			}
		}
		return id;
	}

	@Override
	public DomLocation get(int objectID) throws SQLException, ObjectNotFound {
		DomLocation result = null;
		final String sql = "SELECT * FROM v_locations WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		ResultSet rs = ps.executeQuery();
		// Only the first matching row is read. With no row, result stays null and ObjectNotFound
		// is raised after the statement is closed.
		if (rs.next()) result = new DomLocation(rs);
		rs.close();
		ps.close();
		if (result == null) throw new  ObjectNotFound(objectID);
		return result;
	}

	@Override
	public void modify(DomLocation object) throws SQLException {
		// {? = call modify_location(?, ?, ?)}
		final String sql = "{? = call modify_location(?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		cs.setInt(2, object.getId());
		cs.setString(3, object.getName());
		// The object's congregation id is unboxed to int here, so it must be set before calling
		// modify.
		cs.setInt(4, object.getCongregationId());
		cs.execute();
		cs.close();
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// No return value is registered, so the call has no leading ? =. The session congregation
		// goes in as the second argument.
		final String sql = "{call delete_location(?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, objectID);
		cs.setInt(2, Session.congregation().getId());
		cs.execute();
		cs.close();

	}

	@Override
	public List<Object> search(Object expression) throws SQLException {
		return null;
	}
}
