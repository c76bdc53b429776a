/*
 * Writes participant rows for an owning record through stored routines whose SQL text the caller
 * supplies. One class can therefore serve different routines, as long as their placeholders follow
 * the positions bound here. The class also maps result rows to DomParticipant lists. The
 * overridden Model operations over Object make no database call.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MParticipant
 *
 */
public class MParticipant extends Model<Object, Object, Object> {

	private static MParticipant theInstance;
	
	private MParticipant() {

	}

	public static MParticipant instance() {
		if (theInstance == null) theInstance = new MParticipant();
		return theInstance;
	}

	public static List<DomParticipant> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomParticipant> result = new ArrayList<DomParticipant>();
		while (rs.next()) result.add(new DomParticipant(rs, fields));
		return result;
	}

	@Override
	public int create(Object object) throws SQLException {
		return 0;
	}

	@Override
	public Object get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(Object object) throws SQLException {

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

	}

	@Override
	public List<Object> search(Object expression) throws SQLException {
		return null;
	}

	/**
	 * Expects sql with a return slot at 1, followed by the owner id, person id, role id and
	 * congregation id at 2 to 5, in the form {? = call name(?, ?, ?, ?)}.
	 */
	public int createParticipant(int objectId, DomParticipant part, String sql) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, java.sql.Types.INTEGER); // id par
		cs.setInt(2, objectId); // event id
		// A null person id or role id is bound as SQL NULL, because setInt takes only a primitive
		// int.
		if (part.getPersonId() == null) cs.setNull(3, java.sql.Types.INTEGER); else cs.setInt(3, part.getPersonId()); // person id
		if (part.getRoleId() == null) cs.setNull(4, java.sql.Types.INTEGER); else cs.setInt(4, part.getRoleId()); // role id
		cs.setInt(5, Session.congregation().getId()); // congregation id
		cs.execute();
		// The id is overwritten only when the routine returned a non-null value. Otherwise part
		// keeps whatever id it already had, and that id is what gets returned.
		if (cs.getObject(1) != null) part.setId(cs.getInt(1));
		cs.close();
		return part.getId();
	}

	/**
	 * Unlike createParticipant, the sql here has no return slot. The participant id binds at 1,
	 * then the owner, person, role and congregation ids at 2 to 5.
	 */
	public void modifyParticipant(int objectId, DomParticipant part, String sql) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, part.getId()); // par id
		cs.setInt(2, objectId); // event id
		if (part.getPersonId() == null) cs.setNull(3, java.sql.Types.INTEGER); else cs.setInt(3, part.getPersonId()); // person id
		if (part.getRoleId() == null) cs.setNull(4, java.sql.Types.INTEGER); else cs.setInt(4, part.getRoleId()); // role id
		cs.setInt(5, Session.congregation().getId()); // congregation id
		cs.execute();
		cs.close();
	}

	/**
	 * The owner id is the last parameter of the method but binds at position 2, after the
	 * participant id at 1.
	 */
	public void deleteParticipant(DomParticipant part, String sql, int eventId) throws SQLException {
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, part.getId()); // par id
		cs.setInt(2, eventId); // event id
		cs.execute();
		cs.close();
	}
}
