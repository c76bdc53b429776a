/*
 * Looks up nationalities from the v_nationalities view. listNationalities returns id and name
 * pairs for every row, and get returns a single row by id. Rows become DomNationality objects,
 * either from a chosen set of columns through fromResultSet or from a full row. create returns 0,
 * and modify, delete and search make no database call.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.NationalityExpression;
import eelk.koguja.lib.search.NationalityResult;
import eelk.koguja.lib.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MNationality
 *
 */
public class MNationality extends Model<DomNationality, NationalityExpression, NationalityResult>{

	private static MNationality theInstance;

	private MNationality() {

	}

	public static MNationality instance() {
		if (theInstance == null) theInstance = new MNationality();
		return theInstance;
	}

	public static List<DomNationality> listNationalities() throws SQLException {
		final String sql = "SELECT id, name FROM v_nationalities";
		PreparedStatement ps = Session.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		// The field set tells DomNationality which of the two selected columns to read.
		List<DomNationality> lst = fromResultSet(rs, Util.createStringSet("id", "name"));
		rs.close();
		ps.close();
		return lst;
	}

	/**
	 * Consumes the remaining rows of rs, one object per row, and leaves closing rs to the caller.
	 * No rows gives an empty list.
	 */
	public static List<DomNationality> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomNationality> result = new ArrayList<DomNationality>();
		while (rs.next()) result.add(new DomNationality(rs, fields));
		return result;
	}

	@Override
	public int create(DomNationality object) throws SQLException {
		return 0;
	}

	@Override
	public DomNationality get(int objectID) throws SQLException, ObjectNotFound {
		DomNationality result = null;
		final String sql = "SELECT * FROM v_nationalities WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		ResultSet rs = ps.executeQuery();
		// SELECT * returns every column, so the full-row constructor is used here rather than the
		// field-set one. A missing id leaves result null, which leads to ObjectNotFound.
		if (rs.next()) result = new DomNationality(rs);
		rs.close();
		ps.close();
		if (result == null) throw new  ObjectNotFound(objectID);
		return result;
	}

	@Override
	public void modify(DomNationality object) throws SQLException {

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

	}

	@Override
	public List<NationalityResult> search(NationalityExpression expression) throws SQLException {
		return null;
	}
}
