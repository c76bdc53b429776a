/*
 * Reads and records relationships between two persons. The list method and the pair lookup query
 * v_relationships or the f_get_relationship function, mapping each row to DomRelationship. set and
 * end call stored routines that take the session congregation id as their first argument. The
 * pair-based get, set and end are instance methods reached through instance(), and the id-based
 * Model operations make no database call.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RelationshipExpression;
import eelk.koguja.lib.search.RelationshipResult;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * MRelationship
 *
 */
public class MRelationship extends Model<DomRelationship, RelationshipExpression, RelationshipResult> {

	private static MRelationship theInstance;
	
	private MRelationship() {

	}

	public static MRelationship instance() {
		if (theInstance == null) theInstance = new MRelationship();
		return theInstance;
	}

	public static List<DomRelationship> listMyRelationships(Integer personId) throws SQLException {
		List<DomRelationship> lst = new ArrayList<DomRelationship>();
		// A null personId lists every row of the view. Otherwise the WHERE clause keeps rows where
		// the person appears on either side.
		String sql = "SELECT * FROM v_relationships";
		if (personId != null) sql += " WHERE person1_id = ? or  person2_id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		if (personId != null) {
			// The same id is bound once for each placeholder, so a relationship is found whether
			// the person is stored as person1 or person2.
			ps.setObject(1, personId, java.sql.Types.INTEGER);
			ps.setObject(2, personId, java.sql.Types.INTEGER);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()) lst.add(new DomRelationship(rs));
		rs.close();
		ps.close();
		return lst;
	}

	@Override
	public int create(DomRelationship relationship) throws SQLException {
		return 0;
	}

	@Override
	public DomRelationship get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	/**
	 * Returns null instead of throwing when the function yields no row. If several rows come back,
	 * only the first is read.
	 */
	public DomRelationship get(int person1Id, int person2Id) throws SQLException {
		final String sql = "SELECT * FROM f_get_relationship(?, ?)";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, person1Id);
		ps.setInt(2, person2Id);
		ResultSet rs = ps.executeQuery();
		DomRelationship result = null;
		if (rs.next()) result = new DomRelationship(rs);
		rs.close();
		ps.close();
		return result;
	}

	public void set(DomRelationship relationship) throws SQLException {
		// {call set_relationship(?, ?, ?,?,?)}
		final String sql = "{call set_relationship(?, ?, ?, ?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		// The congregation comes first, ahead of the two person ids, the type and the comment at
		// positions 2 to 5.
		cs.setInt(1, Session.congregation().getId());
		// Each null id goes in as SQL NULL, because setInt takes only a primitive int.
		if (relationship.getPerson1Id() == null)
			cs.setNull(2, java.sql.Types.INTEGER);
		else
			cs.setInt(2, relationship.getPerson1Id());
		if (relationship.getPerson2Id() == null)
			cs.setNull(3, java.sql.Types.INTEGER);
		else
			cs.setInt(3, relationship.getPerson2Id());
		if (relationship.getTypeId() == null)
			cs.setNull(4, java.sql.Types.INTEGER);
		else
			cs.setInt(4, relationship.getTypeId());
		cs.setString(5, relationship.getComment());
		cs.execute();
		cs.close();
	}

	@Override
	public void modify(DomRelationship object) throws SQLException {
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
	}

	@Override
	public List<RelationshipResult> search(RelationshipExpression expression) throws SQLException {
		return null;
	}

	/**
	 * The arguments are the congregation, then the two person ids in the order given.
	 */
	public void end(int person1Id, int person2Id) throws SQLException {
		// call end_relationship(?, ?, ?)
		final String sql = "{call end_relationship(?, ?, ?)}"; //NON-NLS
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, Session.congregation().getId());
		cs.setInt(2, person1Id);
		cs.setInt(3, person2Id);
		cs.execute();
		cs.close();
	}
}
