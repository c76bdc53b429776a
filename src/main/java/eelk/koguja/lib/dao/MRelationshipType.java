/*
 * Loads the relationship types from the v_relationship_types view and builds a DomRelationshipType
 * from each full row. The static list method is the only method here that queries the database.
 * The instance-level Model operations return 0 or null, or do nothing.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRelationshipType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RelationshipTypeExpression;
import eelk.koguja.lib.search.RelationshipTypeResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * MRelationshipType
 *
 */
public class MRelationshipType extends Model<DomRelationshipType, RelationshipTypeExpression, RelationshipTypeResult>{

	private static MRelationshipType theInstance;

	private MRelationshipType() {

	}

	public static MRelationshipType instance() {
		if (theInstance == null) theInstance = new MRelationshipType();
		return theInstance;
	}

	public static List<DomRelationshipType> listRelationshipTypes() throws SQLException {
		// SELECT * passes every column of the view to the row constructor, unlike the id-and-name
		// field sets used by the other list methods in this package.
		String sql = "SELECT * FROM v_relationship_types";
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		// An empty view gives an empty list, not null.
		List<DomRelationshipType> result = new ArrayList<DomRelationshipType>();
		while (rs.next()) result.add(new DomRelationshipType(rs));
		rs.close();
		return result;
	}

	@Override
	public int create(DomRelationshipType object) throws SQLException {
		return 0;
	}

	@Override
	public DomRelationshipType get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomRelationshipType object) throws SQLException {

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

	}

	@Override
	public List<RelationshipTypeResult> search(RelationshipTypeExpression expression) throws SQLException {
		return null;
	}
}
