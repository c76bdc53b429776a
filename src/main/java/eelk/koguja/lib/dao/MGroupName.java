/*
 * Reads and writes group names through the connection held by Session. The list queries go through
 * a view or a set-returning function, and each row is turned into a DomGroupName by the shared
 * fromResultSet helper. create, modify and delete call stored functions instead. The list methods
 * are static, while the Model operations are reached through the single instance that instance()
 * builds on demand. Each method opens, runs and closes its own statement, so no statement state is
 * kept between calls.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.GroupNameExpression;
import eelk.koguja.lib.search.GroupNameResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MGroupname
 *
 */
public class MGroupName extends Model<DomGroupName, GroupNameExpression, GroupNameResult> {

	/**
	 * Holds the instance handed out by instance(); it stays null until the first call.
	 */
	private static MGroupName theInstance = null;
	
	private MGroupName() {

	}

	public static MGroupName instance() {
		if (theInstance == null) theInstance = new MGroupName();
		return theInstance;
	}

	public static List<DomGroupName> getCongUsableGroupNames(int congregationId) throws SQLException {
		// The congregation id is the function's only argument, and it returns rows with the id and
		// name columns that fromResultSet reads.
		final String sql = "SELECT id, name FROM get_cong_usable_group_names(?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, congregationId, java.sql.Types.INTEGER);
		ResultSet rs = ps.executeQuery();
		// Only id and name are named in the field set, so each DomGroupName is built from just
		// those two columns.
		List<DomGroupName> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
		rs.close();
		ps.close();
		return lst;
	}

	public static List<DomGroupName> listGroupNames() throws SQLException {
		final String sql = "SELECT id, name FROM v_group_names";
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		List<DomGroupName> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
		rs.close();
		ps.close();
		return lst;
	}

	/**
	 * Walks the cursor from its current position to the end and adds one object per row. An empty
	 * result gives an empty list. The caller keeps ownership of rs and closes it.
	 */
	public static List<DomGroupName> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomGroupName> result = new ArrayList<DomGroupName>();
		while (rs.next()) result.add(new DomGroupName(rs, fields));
		return result;
	}

	@Override
	public int create(DomGroupName object) throws SQLException {
		// Position 1 is the function's return value, registered as an integer, so the name binds
		// at position 2.
		final String sql = "{? = call create_group_name(?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		cs.setString(2, object.getName());
		cs.execute();
		// The new id comes back through the out parameter; if the function returned SQL NULL, JDBC
		// getInt yields 0.
		int id = cs.getInt(1);
		cs.close();
		return id;
	}

	@Override
	public DomGroupName get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomGroupName object) throws SQLException {
		// {? = call modify_group_name(?,?)}
		final String sql = "{? = call modify_group_name(?,?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		// The id binds at 2 and the name at 3, after the return slot at 1. The returned integer is
		// registered but not read.
		cs.setObject(2, object.getId(), java.sql.Types.INTEGER);
		cs.setString(3, object.getName());
		cs.execute();
		cs.close();
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		final String sql = "{? = call delete_group_name(?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		cs.setObject(2, objectID, java.sql.Types.INTEGER);
		cs.execute();
		cs.close();
	}

	@Override
	public List<GroupNameResult> search(GroupNameExpression expression) throws SQLException {
		return null;
	}
}
