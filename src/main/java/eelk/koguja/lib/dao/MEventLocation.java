/*
 * Loads event locations from the v_locations view and keeps them in an in-memory map keyed by
 * location id. listEventLocations builds a query that can be filtered by congregation and passes
 * the rows to fromResultSet, which builds one DomEventLocation per row from the listed columns.
 * populateCashedLocations fills the map that getCashed reads, and the map exists only after the
 * first populate call. Callers share one object obtained through instance().
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomEventLocation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.EventLocationExpression;
import eelk.koguja.lib.search.EventLocationResult;
import eelk.koguja.lib.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MEventLocation extends 
Model<DomEventLocation, EventLocationExpression, EventLocationResult>
{
	private static MEventLocation  theInstance;
	
	/**
	 * Location id to location. It stays null until populateCashedLocations runs, so getCashed
	 * needs that call first.
	 */
	private HashMap<Integer, DomEventLocation> cashedLocations;
	
	private MEventLocation(){}
	
	/**
	 * Creates the shared object on the first call and returns that same object on every later
	 * call.
	 */
	public static MEventLocation instance()
	{
		if (theInstance == null)
			theInstance = new MEventLocation();
		
		return theInstance;
	}
	
	public static List<DomEventLocation> listEventLocations(Integer congregation_id) throws SQLException
	{
		String sql = "SELECT id, name, congregation_id FROM v_locations";
		// A null congregation_id selects every row of the view. The two null checks must agree so
		// that the single placeholder is bound exactly when the WHERE clause adds it.
		if (congregation_id != null)
			sql += " WHERE congregation_id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);		
		if (congregation_id != null)
			ps.setObject(1, congregation_id, Types.INTEGER);
		
		ResultSet rs = ps.executeQuery();		
		
		// The field set names the same columns as the SELECT list above.
		List<DomEventLocation> lst = fromResultSet ( rs, Util.createStringSet("id", "name", "congregation_id"));
		
		rs.close();
		ps.close();	
		
		return lst;	
	}
	
	/**
	 * Reads from the cursor's current position to the end, so an empty result gives an empty list.
	 * The caller still owns and closes rs.
	 */
	public static List<DomEventLocation> fromResultSet(ResultSet rs, java.util.Set<String> fields) throws SQLException
	{
		List<DomEventLocation> result = new ArrayList<DomEventLocation>();
		while (rs.next())
			result.add( new DomEventLocation(rs, fields));		
		return result;			
	}
	
	public DomEventLocation getCashed(int objectId)
	{
		// Returns null for an id that was never loaded.
		return cashedLocations.get(objectId);
	}
	
	public void populateCashedLocations(Integer congregation_id) throws SQLException
	{
		if (cashedLocations == null)
			cashedLocations = new HashMap<Integer, DomEventLocation>();
		
		// Entries are added or replaced by id and never removed, so calls for different
		// congregations accumulate in one map.
		for (DomEventLocation loc : listEventLocations(congregation_id))
			cashedLocations.put(loc.getId(), loc);
	}
	
	
	@Override
	public int create(DomEventLocation object) throws SQLException {
		return 0;
	}

	@Override
	public DomEventLocation get(int objectID) throws SQLException,
			ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomEventLocation object) throws SQLException {
		
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		
	}

	@Override
	public List<EventLocationResult> search(EventLocationExpression expression)
			throws SQLException {
		return null;
	}

}
