/*
 * Reads religions from the v_religions view. It returns either an id-and-name list for every row
 * or one full row by id. Both paths build DomReligion objects: the list goes through fromResultSet
 * with a two-column field set, and get uses the full-row constructor.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReligion;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ReligionExpression;
import eelk.koguja.lib.search.ReligionResult;
import eelk.koguja.lib.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MReligion
 *
 */
public class MReligion extends Model<DomReligion, ReligionExpression, ReligionResult> {

	/**
	 * Built on the first instance() call and reused on every later call.
	 */
	private static MReligion theInstance;

	private MReligion() {

	}

	public static MReligion instance() {
		if (theInstance == null) theInstance = new MReligion();
		return theInstance;
	}

	public static List<DomReligion> listNamesOfReligions() throws SQLException {
		final String sql = "SELECT id, name FROM v_religions";
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		List<DomReligion> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
		rs.close();
		ps.close();
		return lst;
	}

	/**
	 * Consumes the remaining rows of rs without closing it; listNamesOfReligions closes it
	 * afterwards.
	 */
	public static List<DomReligion> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomReligion> result = new ArrayList<DomReligion>();
		while (rs.next()) result.add(new DomReligion(rs, fields));
		return result;
	}

	@Override
	public int create(DomReligion object) throws SQLException {
		return 0;
	}

	@Override
	public DomReligion get(int objectID) throws SQLException, ObjectNotFound {
		DomReligion result = null;
		final String sql = "SELECT * FROM v_religions WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		ResultSet rs = ps.executeQuery();
		// With no matching row, result stays null, and ObjectNotFound carries the requested id
		// once the statement is closed.
		if (rs.next()) result = new DomReligion(rs);
		rs.close();
		ps.close();
		if (result == null) throw new  ObjectNotFound(objectID);
		return result;
	}

	@Override
	public void modify(DomReligion object) throws SQLException {

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

	}

	@Override
	public List<ReligionResult> search(ReligionExpression expression) throws SQLException {
		return null;
	}
}
