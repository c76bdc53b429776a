/*
 * Reads and writes funeral records. Queries go to the v_my_funerals, v_funerals_participants and
 * v_my_funerals_history views, and writes go through stored functions called with positional
 * parameters. create and modify bind the same DomFuneral getters in the same order to parameters 5
 * through 28, so a new field must be added to both in matching positions. setParticipants
 * reconciles stored participants with a new list through MParticipant, and isDirty compares
 * timestamps against a fresh copy from get. Statements come from Session, and most calls pass the
 * session's congregation next to the record's own.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomFuneralHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MFuneral extends Model<DomFuneral, FuneralExpression, FuneralResult >
{
	private static MFuneral theInstance;
	
	private MFuneral()
	{
		
	}
	
	public static MFuneral instance()
	{
		if (theInstance == null)
			theInstance = new MFuneral();
		
		return theInstance;
	}
	
	/**
	 * Finds a funeral that is not yet linked to a person record (person_id IS NULL) by event date
	 * and the person's last name, first name and birth date. Returns null when nothing matches.
	 */
	public static DomFuneral getFuneralForPerson(Date res_date, DomPerson p) throws SQLException
	{		
		final String sql = "SELECT * FROM v_my_funerals " +
				"WHERE person_id IS NULL " +
				"AND event_date = ? " +
				"AND person_lastname = ? " +
				"AND person_firstname = ? " +
				"AND person_birthdate = ?";	
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setDate(1, res_date);
		ps.setString(2, p.getLastName());
		ps.setString(3, p.getFirstName());
		ps.setDate(4, p.getBirthDate());
		
		ResultSet rs = ps.executeQuery();
		
		// When several rows match, only the first row the database returns is used.
		DomFuneral result = (rs.next()) ? new DomFuneral(rs) : null;
		
		rs.close(); 
		ps.close();
		
		return result;		
	}
	
	public static DomFuneral getFuneralForPerson(int personId) throws SQLException
	{		
		// Descending event_date order makes the most recent funeral win when the person has
		// several.
		final String sql = "SELECT * FROM v_my_funerals WHERE person_id = ?" +
				" ORDER BY event_date DESC";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, personId);		
		ResultSet rs = ps.executeQuery();
		DomFuneral result = null;
		
		if (rs.next())
			result = new DomFuneral(rs);
		
		rs.close();
		ps.close();
		
		return result;			
	}
	
	/**
	 * Returns true when the stored copy was saved after the given copy was loaded. For example, a
	 * copy with modified_on 10:00 against a stored 10:05 gives true. A null argument or an id that
	 * get cannot find gives false.
	 */
	public static boolean isDirty(DomFuneral funeral) throws SQLException
	{
		if (funeral == null) return false;
		
		DomFuneral f = null;
		try { f = instance().get(funeral.getId());}
		catch (ObjectNotFound oe) {return false;}
		
		return funeral.getModified_on().before(f.getModified_on());		
	}
	
	public static String getNextDocNr(Integer congregation) throws SQLException
	{				
		// The function result comes back through out-parameter 1 as a string. setObject with
		// Types.INTEGER lets a null congregation be sent as SQL NULL.
		String sql = "{? = call get_next_funeral_doc_nr(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.VARCHAR);
		cs.setObject(2, congregation, Types.INTEGER);
		
		cs.execute();
		
		String result = cs.getString(1);
		cs.close();		
		
		return result;		
	}
	
	@Override
	public int create(DomFuneral funeral) throws SQLException {
		
		// The document number is produced inside the call by a subselect on
		// get_next_funeral_doc_nr. Parameter 3 is that function's congregation argument and
		// parameter 4 is the funeral's congregation, so both receive the same value. There are 28
		// placeholders in total.
		String sql = "{? = call create_funeral(?, (select get_next_funeral_doc_nr(?)),?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

		// try-with-resources closes the statement even when binding or execute throws.
		try(CallableStatement cs = Session.prepareCall(sql);)
		{				
			cs.registerOutParameter(1, Types.INTEGER);
			// Parameter 2 is the logged-in session's congregation, not the funeral's.
			cs.setInt(2, Session.current().getCongregation().getId());
			
			// Nullable Integer getters are bound with setNull, because passing a null Integer to
			// setInt would unbox it and throw NullPointerException. The same pattern repeats for
			// the other boxed fields.
			if (funeral.getCongregationId() == null)
			{
				cs.setNull(3, Types.INTEGER);
				cs.setNull(4, Types.INTEGER);	
			}
			else 
			{				
				cs.setInt(3, funeral.getCongregationId());
				cs.setInt(4, funeral.getCongregationId());
			}
					
			cs.setString(5, funeral.getCongregationName());
			cs.setDate(6, funeral.getApplicationDate());
					
			if (funeral.getState() == null)
				cs.setNull(7, Types.INTEGER);
			else
				cs.setInt(7, funeral.getState());
		
			cs.setDate(8, funeral.getEventDate());
			cs.setDate(9, funeral.getEventFuzzyDate());
			cs.setTime(10, funeral.getEventStart());
			cs.setTime(11, funeral.getEventEnd());			
			cs.setString(12,  funeral.getScripturalPassage());
			cs.setString(13, funeral.getLegitimation());
			if (funeral.getOffciantId() == null)
				cs.setNull(14, Types.INTEGER);
			else
				cs.setInt(14, funeral.getOffciantId());
			if (funeral.getLocationId() == null)
				cs.setNull(15, Types.INTEGER);
			else
				cs.setInt(15, funeral.getLocationId());
			cs.setString(16, funeral.getComment());
			if (funeral.getPersonId() == null)
				cs.setNull(17, Types.INTEGER);
			else
				cs.setInt(17, funeral.getPersonId());
			
			cs.setDate(18, funeral.getDeathDate());
			cs.setString(19, funeral.getDeathPlace());
			cs.setString(20, funeral.getDeathCertNo());
			cs.setString(21, funeral.getDeathReason());
			if (funeral.getBurialPermission() == null)
				cs.setNull(22, Types.BOOLEAN);
			else
				cs.setBoolean(22, funeral.getBurialPermission());
			cs.setDate(23, funeral.getCremationTime());
			cs.setDate(24, funeral.getBurialTime());
			cs.setString(25, funeral.getGraveLocation());
			if (funeral.isReburial() == null)
				cs.setNull(26, Types.BOOLEAN);
			else
				cs.setBoolean(26,  funeral.isReburial());
			cs.setString(27, funeral.getBook());
			cs.setString(28, funeral.getPage());
	
			
			cs.execute();
			
			// getInt yields 0 for SQL NULL, so getObject decides whether the returned id is real.
			// The id is copied onto the funeral only in that case, while the raw int (0 for NULL)
			// is still returned.
			int result = cs.getInt(1);
			
			if (cs.getObject(1) != null)
				funeral.setId(result);
				
			return result;
		}

	}
	
	@Override
	public void modify(DomFuneral funeral) throws SQLException 
	{		
		// There are 29 placeholders: the record id at 2 and the session congregation at 3.
		// Positions 4 to 28 follow the same field order as create, and the change comment is at
		// 29.
		String sql = "{? = call modify_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		
		CallableStatement cs = Session.prepareCall(sql);
		
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, funeral.getId());
		cs.setInt(3, Session.current().getCongregation().getId());
		if (funeral.getCongregationId() == null)
			cs.setNull(4, Types.INTEGER);
		else
			cs.setInt(4, funeral.getCongregationId());
			
		cs.setString(5, funeral.getCongregationName());
		cs.setDate(6, funeral.getApplicationDate());
		
		if (funeral.getState() == null)
			cs.setNull(7, Types.INTEGER);
		else
			cs.setInt(7, funeral.getState());
		
		cs.setDate(8, funeral.getEventDate());
		cs.setDate(9, funeral.getEventFuzzyDate());
		
		cs.setTime(10, funeral.getEventStart());
		cs.setTime(11, funeral.getEventEnd());
		
		
		cs.setString(12,  funeral.getScripturalPassage());
		cs.setString(13, funeral.getLegitimation());
		if (funeral.getOffciantId() == null)
			cs.setNull(14, Types.INTEGER);
		else
			cs.setInt(14, funeral.getOffciantId());
		
		if (funeral.getLocationId() == null)
			cs.setNull(15, Types.INTEGER);
		else
			cs.setInt(15, funeral.getLocationId());
		
		cs.setString(16, funeral.getComment());
		if (funeral.getPersonId() == null)
			cs.setNull(17, Types.INTEGER);
		else
			cs.setInt(17, funeral.getPersonId());
		cs.setDate(18, funeral.getDeathDate());
		cs.setString(19, funeral.getDeathPlace());
		cs.setString(20, funeral.getDeathCertNo());
		cs.setString(21, funeral.getDeathReason());
		if (funeral.getBurialPermission() == null)
			cs.setNull(22, Types.BOOLEAN);
		else
			cs.setBoolean(22, funeral.getBurialPermission());
		
		cs.setDate(23, funeral.getCremationTime());
		cs.setDate(24, funeral.getBurialTime());
		cs.setString(25, funeral.getGraveLocation());
		
		if (funeral.isReburial() == null)
			cs.setNull(26, Types.BOOLEAN);
		else
			cs.setBoolean(26,  funeral.isReburial());
		
		cs.setString(27, funeral.getBook());
		cs.setString(28, funeral.getPage());
		// modified_comment is bound only on modify. It is part of the history columns read by
		// getFuneralHistory.
		cs.setString(29, funeral.getModifiedComment());
		
		cs.execute();
		
		cs.close();		
	}

	@Override
	public DomFuneral get(int objectID) throws SQLException, ObjectNotFound {
		DomFuneral result = null;
		String sql = "SELECT * FROM v_my_funerals WHERE id = ?";	
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setInt(1, objectID);
		
		ResultSet rs = ps.executeQuery();
		if (rs.next())
			result = new DomFuneral (rs);
		
		rs.close();
		ps.close();
		
		// The statement and result set are closed before throwing, so the not-found path releases
		// them too.
		if (result == null)
			throw new ObjectNotFound(objectID);
				
		return result;	
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call delete_funeral(?, ?)}";		
		CallableStatement cs = Session.prepareCall(sql);
		cs.setInt(1, objectID);
		// The delete is scoped by the session's congregation as well as the record id.
		cs.setInt(2, Session.congregation().getId());
		
		cs.execute();
		
		cs.close();		
	}
	
	@Override
	public List<FuneralResult> search(FuneralExpression e) throws SQLException {

		// The select list comes from FuneralResult.getFields, and its rows go to
		// FuneralResult.fromResultSet. The 20 parameters below must follow f_search_funeral's
		// argument order.
		String sql = "SELECT " +  FuneralResult.getFields() + 
				"  FROM f_search_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setString(1, Util.c(e.documentNumberFrom.getValue()));
		ps.setString(2, Util.c(e.documentNumberTo.getValue()));
		// setObject with Types.INTEGER turns an unset criterion (null value) into SQL NULL instead
		// of failing on unboxing.
		ps.setObject(3, e.congregation.getValue(), Types.INTEGER);
		ps.setObject(4, e.state.getValue(), Types.INTEGER);
		ps.setObject(5, e.stateExcept.getValue(), Types.INTEGER);
		ps.setDate(6, e.eventDateStart.getValue());
		ps.setDate(7, e.eventDateEnd.getValue());
		ps.setDate(8, e.appDateStart.getValue());
		ps.setDate(9, e.appDateEnd.getValue());
		ps.setTime(10, e.eventTimeStart.getValue());
		ps.setTime(11, e.eventTimeEnd.getValue());
		ps.setObject(12, e.place.getValue(), Types.INTEGER);
		ps.setString(13, Util.metaToDb( e.lastName.getValue()));
		ps.setString(14, Util.metaToDb( e.firstName.getValue()));
		ps.setDate(15, e.birthDate.getValue() );
		ps.setObject(16, e.ageFrom.getValue(), Types.INTEGER);
		ps.setObject(17, e.ageTo.getValue(), Types.INTEGER);
		ps.setObject(18, e.sex.getValue(), Types.INTEGER);
		ps.setString(19, Util.metaToDb(Util.c(e.participantFirstName.getValue())));
		ps.setString(20, Util.metaToDb(Util.c(e.participantLastName.getValue())));
			
		ResultSet rs = ps.executeQuery();
		List<FuneralResult> list = FuneralResult.fromResultSet(rs);
		rs.close();
		
		ps.close();
		
		return list;
	}
	
	// Gets participants
	public List<DomParticipant> getParticipants(Integer funeralId) throws SQLException
	{
		final String sql = "SELECT * FROM v_funerals_participants WHERE funeral_id = ?";		
		PreparedStatement ps = Session.prepareStatement(sql);		
		ps.setInt(1, funeralId);
		
		ResultSet rs = ps.executeQuery();		
		// The field set names the view columns that each DomParticipant is built from.
		List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet("id", "funeral_id", "person_id", "role_id", "person_firstname",
				"person_lastname", "person_deathdate"));
		
		rs.close();
		ps.close();
		
		return result;			
	}
	
	/**
	 * Stored participants that are absent from lstParts are deleted first, and then each new one
	 * is created, modified or left alone. Membership checks use DomParticipant.equals. For
	 * example, stored [A, B] and new [B', C], where B' equals B but has changed fields, deletes A,
	 * creates C and modifies B'.
	 */
	public void setParticipants(Integer funeralId, List<DomParticipant> lstParts) throws SQLException
	{
		List<DomParticipant> lst = this.getParticipants(funeralId);
		
		// The SQL strings are handed to MParticipant, which executes them for this funeral.
		final String insSql = "{? = call create_funeral_participant(?, ?, ?, ?)}";
		final String modSql = "{call modify_funeral_participant(?, ?, ?, ?, ?)}";
		final String delSql = "{call delete_funeral_participant(?, ?)}";	
		
		for (DomParticipant initPart : lst)		
			if (!lstParts.contains(initPart))
				MParticipant.instance().deleteParticipant(initPart, delSql, funeralId);
		
		for (DomParticipant part : lstParts)
		{			
			if (!lst.contains( part))
				MParticipant.instance().createParticipant(funeralId, part, insSql);
			else
			{	
				// The scan stops at the first stored participant whose fields all match, without
				// writing anything. Otherwise it stops at the first equal one and sends a modify.
				for (DomParticipant initPart : lst)
				{					
					if (initPart.hasEqualFields(part)) break;
					else if (initPart.equals(part))
					{
						MParticipant.instance().modifyParticipant(funeralId, part, modSql);
						break;
					}					
				}						
			}
			
		}			
	}
	
	public List<DomFuneralHistory> getFuneralHistory(int funeralId) throws SQLException
	{
		String sql = " SELECT * FROM v_my_funerals_history WHERE funeral_id = ? ";
		PreparedStatement ps = Session.prepareStatement(sql);
		ps.setObject(1, funeralId, Types.INTEGER);
		
		List<DomFuneralHistory> result = new ArrayList<DomFuneralHistory>();
		ResultSet rs = ps.executeQuery();		
		// One DomFuneralHistory is built per row from these columns. The query has no ORDER BY, so
		// the list order is whatever the view returns.
		Set<String> cols = Util.createStringSet("id", "funeral_id", "congregation_id", "congregation_name", "application_date", "state", 
				"event_date", "event_date_fuzzy_end", "event_start", "event_end", "donation_id", "scriptural_passage", "legitimation", "officiant_id", 
				"location_id", "comment", "person_id", "person_firstname", "person_lastname", "person_birthdate", "person_code", "death_time",
				"death_place", "death_cert_no", "death_reason", "burial_permission", "cremation_time", "burial_time", "grave_location", "is_reburial",
				"modified_comment", "modified_on", "modified_by", "deleted");
		
		while (rs.next())		
			result.add( new DomFuneralHistory(rs, cols));	
		
		rs.close();
		ps.close();	
		
		return result;		
	}

}
