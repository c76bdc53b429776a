/*
 * Stores and loads baptism records for the current session. Reads come from the v_my_baptisms
 * views as plain queries, while every write goes through database functions called with JDBC
 * callable statements, with the session congregation's id passed alongside the data. Callers use
 * the shared object from instance() for create, get, modify, delete, search and the collection
 * methods, while the lookup helpers are static. Participants and godparents are saved as a
 * difference against what is stored: the current rows are read first, rows missing from the new
 * list are removed and new ones are added. Each method closes the statements and result sets it
 * opens.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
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

public class MBaptism extends Model<DomBaptism, BaptismExpression, BaptismResult> 
{
    /**
     * The constructor is private so that instances come only from instance().
     */
    private MBaptism() { super(); }
    
//#region Instance properties
    private static MBaptism theInstance;
//#endregion
    
//#region public methods
    public static MBaptism instance()
    {
        // The object is created on the first call and the same one is returned afterwards.
        if (theInstance == null) theInstance = new MBaptism();
        return theInstance;
    }
    
    /**
     * Finds a stored baptism with no linked person whose event date, last name, first name and
     * birth date equal the given values exactly, or null when nothing matches. There is no ORDER
     * BY, so with several matches the row returned is the first the database yields. A null name
     * or birth date is bound as SQL NULL, and "= NULL" is never true in SQL, so such a person
     * matches no row.
     */
    public static DomBaptism getBaptismForPerson(Date eventDate, DomPerson person) throws SQLException 
    {
        // find a baptism not yet linked to a person that matches the person's data
        String sql = "SELECT * FROM v_my_baptisms WHERE "
                   + "person_id IS NULL AND event_date=? "
                   + "AND person_lastname=? AND person_firstname=? "
                   + "AND person_birthdate=?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setDate(1, eventDate);
        ps.setString(2, person.getLastName());
        ps.setString(3, person.getFirstName());
        ps.setDate(4, person.getBirthDate());
        
        ResultSet rs = ps.executeQuery();
        
        DomBaptism result = (rs.next() ? new DomBaptism(rs) : null);
        
        rs.close(); ps.close();
        
        return result;
    }
    
    /**
     * Returns the person's latest baptism, or null when the person has none: rows are sorted by
     * event_date descending and only the first is read, so of baptisms on the 2nd and the 9th of a
     * month the one on the 9th is returned.
     */
    public static DomBaptism getBaptismForPerson(int personId) throws SQLException
    {
        String sql = "SELECT * FROM v_my_baptisms WHERE person_id = ? ORDER BY event_date DESC";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, personId);
        
        ResultSet rs = ps.executeQuery();
        
        DomBaptism result = (rs.next() ? new DomBaptism(rs) : null);
        
        rs.close();
        ps.close();
        
        return result;
    }
    
    /**
     * Reloads the baptism by id and compares modified_on timestamps to tell whether the database
     * holds a newer version than the given copy. Only a strictly later stored time counts: a copy
     * at 10:00 against a stored 10:05 gives true, and equal times give false.
     */
    public static boolean isDirty(DomBaptism baptism) throws SQLException
    {
        // A null copy, or one whose row no longer exists, counts as not dirty.
        if (baptism == null) return false;
        
        DomBaptism b = null;
        
        try { b = MBaptism.instance().get(baptism.getId()); }
        
        catch (ObjectNotFound e) { return false; }
        
        // the stored object has been modified after the in-memory copy
        return baptism.getModified_on().before(b.getModified_on());
    }
    
    /**
     * Asks the database function for the next document number of the given congregation and
     * returns it as a string; setObject with Types.INTEGER lets a null congregation be bound as
     * SQL NULL instead of failing on unboxing.
     */
    public static String getNextDocNr(Integer congregation) throws SQLException
    {
        String sql = "{? = call get_next_baptism_doc_nr(?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setObject(2, congregation, Types.INTEGER);
        cs.execute();
        
        String result = cs.getString(1);
        
        cs.close();
        return result;
    }
//#endregion
    
//#region Implementation of abstract methods
    @Override
    public int create(DomBaptism baptism) throws SQLException
    {
        // Parameters are numbered in the order their placeholders appear in this text, so the one
        // inside the subselect is number 3. The procedure's second argument is a document number
        // the database computes in the same call, and the remaining placeholders run from 4 to 20.
        String sql = "{? = call create_baptism(?, (select get_next_baptism_doc_nr(?)),"
                   + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        // The function's return value, the new baptism id, comes back in parameter 1.
        cs.registerOutParameter(1, Types.INTEGER);
        
        // Parameter 2 is the congregation of the logged-in session, which can differ from the
        // baptism's own congregation bound below.
        cs.setInt(2, Session.current().getCongregation().getId());
        
        // The baptism's congregation id fills both parameter 3, which the numbering function
        // receives, and parameter 4, the stored congregation; with no congregation both are NULL.
        if (baptism.getCongregationId() == null) 
        {
            cs.setNull(3, Types.INTEGER);
            cs.setNull(4, Types.INTEGER);
        }
        
        else 
        {
            cs.setInt(3, baptism.getCongregationId());
            cs.setInt(4, baptism.getCongregationId());
        }

        cs.setString(5, baptism.getCongregationName());
        
        cs.setDate(6, baptism.getApplicationDate());
        
        // Nullable wrapper fields are bound with setNull because passing null to setInt would
        // unbox it and throw NullPointerException; officiant, location, person and the godfather
        // flag follow the same pattern.
        if (baptism.getState() == null) cs.setNull(7, Types.INTEGER);
        else cs.setInt(7, baptism.getState());
        
        cs.setDate(8, baptism.getEventDate());
        cs.setDate(9, baptism.getEventFuzzyDate());
        cs.setTime(10, baptism.getEventStart());
        cs.setTime(11, baptism.getEventEnd());
        
        cs.setString(12, baptism.getScripturalPassage());
        cs.setString(13, baptism.getLegitimation());
        
        if (baptism.getOffciantId() == null) cs.setNull(14, Types.INTEGER);
        else cs.setInt(14, baptism.getOffciantId());
        
        if (baptism.getLocationId() == null) cs.setNull(15, Types.INTEGER);
        else cs.setInt(15, baptism.getLocationId());
        
        cs.setString(16, baptism.getComment());
        
        if (baptism.getPersonId() == null) cs.setNull(17, Types.INTEGER);
        else cs.setInt(17, baptism.getPersonId());
        
        if (baptism.isGodFather() == null) cs.setNull(18, Types.BOOLEAN);
        else cs.setBoolean(18, baptism.isGodFather());
        
        cs.setString(19, baptism.getBook());
        cs.setString(20, baptism.getPage());
        
        cs.execute();
        
        // getInt yields 0 when the function returns SQL NULL, so the id is copied into the object
        // only when getObject shows a real value; the 0 is still returned to the caller.
        int result = cs.getInt(1);
        if (cs.getObject(1) != null) baptism.setId(result);
        
        cs.close();
        return result;
    }

    /**
     * Loads one baptism by id from v_my_baptisms.
     */
    @Override
    public DomBaptism get(int objectID) throws SQLException, ObjectNotFound 
    {
        DomBaptism result = null;
        
        String sql = "SELECT * FROM v_my_baptisms WHERE id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);
        
        ResultSet rs = ps.executeQuery();
        
        if (rs.next()) result = new DomBaptism(rs);
        
        rs.close();
        ps.close();
        
        // The exception is raised only after the statement is closed, so a missing id does not
        // leave it open.
        if (result == null) throw new ObjectNotFound(objectID);
        
        return result;
    }

    /**
     * Sends the edited baptism to modify_baptism with the same field order as create from
     * parameter 5 onward. Here parameter 2 is the record id, 3 the session congregation, 4 the
     * baptism's congregation, and 21 the comment recorded with the change.
     */
    @Override
    public void modify(DomBaptism baptism) throws SQLException 
    {
        String sql = "{? = call modify_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        
        CallableStatement cs = Session.prepareCall(sql);
        
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, baptism.getId());
        
        cs.setInt(3, Session.current().getCongregation().getId());
        
        if (baptism.getCongregationId() == null) cs.setNull(4, Types.INTEGER);
        else cs.setInt(4, baptism.getCongregationId());

        cs.setString(5, baptism.getCongregationName());
        
        cs.setDate(6, baptism.getApplicationDate());
        
        if (baptism.getState() == null) cs.setNull(7, Types.INTEGER);
        else cs.setInt(7, baptism.getState());
        
        cs.setDate(8, baptism.getEventDate());
        cs.setDate(9, baptism.getEventFuzzyDate());
        cs.setTime(10, baptism.getEventStart());
        cs.setTime(11, baptism.getEventEnd());
        
        cs.setString(12, baptism.getScripturalPassage());
        cs.setString(13, baptism.getLegitimation());
        
        if (baptism.getOffciantId() == null) cs.setNull(14, Types.INTEGER);
        else cs.setInt(14, baptism.getOffciantId());
        
        if (baptism.getLocationId() == null) cs.setNull(15, Types.INTEGER);
        else cs.setInt(15, baptism.getLocationId());
        
        cs.setString(16, baptism.getComment());
        
        if (baptism.getPersonId() == null) cs.setNull(17, Types.INTEGER);
        else cs.setInt(17, baptism.getPersonId());
        
        if (baptism.isGodFather() == null) cs.setNull(18, Types.BOOLEAN);
        else cs.setBoolean(18, baptism.isGodFather());
        
        
        cs.setString(19, baptism.getBook());
        cs.setString(20, baptism.getPage());
        cs.setString(21, baptism.getModifiedComment());
        
        cs.execute();
        
        cs.close();
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound 
    {
        // The procedure receives the record id and the session congregation id.
        String sql = "{call delete_baptism(?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.setInt(1, objectID);
        cs.setInt(2, Session.congregation().getId());
        cs.execute();
        cs.close();
    }

    /**
     * Runs f_search_baptism with one positional argument per criterion and maps the rows to
     * BaptismResult. The selected columns come from BaptismResult.getFields(), so the select list
     * and the row mapping live in the same class.
     */
    @Override
    public List<BaptismResult> search(BaptismExpression expression) throws SQLException 
    {
        String sql = " SELECT " + BaptismResult.getFields()
                   + " FROM f_search_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        
        ps.setString(1, Util.c(expression.documentNumberFrom.getValue()));
        ps.setString(2, Util.c(expression.documentNumberTo.getValue()));
        // Numeric criteria go through setObject with Types.INTEGER so that a null value reaches
        // the function as SQL NULL.
        ps.setObject(3, expression.congregation.getValue(), Types.INTEGER);
        ps.setObject(4, expression.state.getValue(), Types.INTEGER);
        ps.setObject(5, expression.stateExcept.getValue(), Types.INTEGER);
        ps.setDate(6, expression.eventDateStart.getValue());
        ps.setDate(7, expression.eventDateEnd.getValue());
        ps.setDate(8, expression.appDateStart.getValue());
        ps.setDate(9, expression.appDateEnd.getValue());
        ps.setTime(10, expression.eventTimeStart.getValue());
        ps.setTime(11, expression.eventTimeEnd.getValue());
        ps.setObject(12, expression.place.getValue(), Types.INTEGER);
        // Name criteria pass through Util.metaToDb before binding.
        ps.setString(13, Util.metaToDb(expression.lastName.getValue()));
        ps.setString(14, Util.metaToDb(expression.firstName.getValue()));
        ps.setDate(15, expression.birthDate.getValue());
        ps.setObject(16, expression.ageFrom.getValue(), Types.INTEGER);
        ps.setObject(17, expression.ageTo.getValue(), Types.INTEGER);
        ps.setObject(18, expression.sex.getValue(), Types.INTEGER);
        
        // The participant names go through Util.c first and then Util.metaToDb.
        ps.setString(19, Util.metaToDb(Util.c(expression.participantFirstName.getValue())));
        ps.setString(20, Util.metaToDb(Util.c(expression.participantLastName.getValue())));
        
        ResultSet rs = ps.executeQuery();
        
        List<BaptismResult> list = BaptismResult.fromResultSet(rs);
        rs.close(); ps.close();
        
        return list;
    }
//#endregion
    
//#region Participant collection
    public List<DomParticipant> getParticipants(int baptismId) throws SQLException
    {
        // Reads every participant row of one baptism.
        String sql = "SELECT * FROM v_baptisms_participants WHERE baptism_id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        
        ps.setInt(1, baptismId);
        
        ResultSet rs = ps.executeQuery();
        // Participants are built by the shared MParticipant.fromResultSet, which receives the rows
        // together with this set of column names.
        List<DomParticipant> result = 
                MParticipant.fromResultSet(rs, 
                                           Util.createStringSet("id", "baptism_id", 
                                                                "person_id", "role_id", 
                                                                "person_firstname",
                                                                "person_lastname", 
                                                                "person_deathdate"));
        
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Makes the stored participants of a baptism match lstParts by comparing against the rows read
     * first. Stored entries absent from the list are deleted, list entries absent from storage are
     * created, and entries in both are modified only when their fields differ.
     */
    public void setParticipants(int baptismId, List<DomParticipant> lstParts) throws SQLException 
    {
        List<DomParticipant> lst = getParticipants(baptismId);
        
        String insSql = "{? = call create_baptism_participant(?, ?, ?, ?)}";
        String modSql = "{call modify_baptism_participant(?, ?, ?, ?, ?)}";
        String delSql = "{call delete_baptism_participant(?, ?)}";
        
        // delete participants
        for (DomParticipant initPart : lst)
        {
            // Membership uses the participants' equals, so an entry present in both lists survives
            // this loop even if its fields changed.
            if (lstParts.contains(initPart)) continue;
            // MParticipant runs the statement; this class supplies only the baptism-specific
            // procedure call and the baptism id.
            MParticipant.instance().deleteParticipant(initPart,
                                                      "{call delete_baptism_participant(?, ?)}",
                                                      baptismId);
        }
        
        // add participants and/or update their role
        for (DomParticipant part : lstParts)
        {
            if (!lst.contains(part)) 
            {
                MParticipant.instance().createParticipant(baptismId, part, "{? = call create_baptism_participant(?, ?, ?, ?)}");
                continue;
            }
            
            // The stored list is scanned in order. Reaching a stored entry whose fields all equal
            // part's ends the scan with no write; otherwise the stored entry that equals part
            // triggers one modify and ends the scan. Example: with stored [A] and a part A2 for
            // which A.equals(A2) is true but hasEqualFields is false, A2 is modified once.
            for (DomParticipant initPart : lst)
            {
                // stop if the stored participant is unchanged
                if (initPart.hasEqualFields(part)) break;
                if (!initPart.equals(part)) continue;
                
                MParticipant.instance().modifyParticipant(baptismId, 
                                                          part,
                                                          "{call modify_baptism_participant(?, ?, ?, ?, ?)}");
                break;
            }
        }
    }
    // #endregion
        
    // #region godparent collection
    public List<DomPerson> getGodParents(int baptismId) throws SQLException
    {
        // Reads a baptism's godparents as persons built by MPerson.fromResultSet with the id,
        // firstname and lastname column names.
        String sql = "SELECT * FROM v_baptisms_godparents WHERE baptism_id = ?";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        
        ps.setInt(1, baptismId);
        
        ResultSet rs = ps.executeQuery();
        List<DomPerson> result = 
                MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
        
        rs.close();
        ps.close();
        return result;
    }
    
    /**
     * Returns every history row of one baptism in database order, or an empty list when there are
     * none.
     */
    public List<DomBaptismHistory> getBaptismHistory(int baptismId) throws SQLException
    {
        String sql = " SELECT * FROM v_my_baptisms_history WHERE baptism_id = ? ";
        
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setObject(1, baptismId, Types.INTEGER);
        
        List<DomBaptismHistory> result = new ArrayList<>();
        ResultSet rs = ps.executeQuery();
        
        // Each DomBaptismHistory receives the current row and this set of column names.
        Set<String> cols = Util.createStringSet("id", "baptism_id",
                                                "congregation_id", "congregation_name",
                                                "application_date", "state",
                                                "event_date", "event_date_fuzzy_end",
                                                "event_start", "event_end", 
                                                "donation_id", "scriptural_passage", 
                                                "legitimation", "officiant_id",
                                                "location_id", "comment", 
                                                "person_id", "person_firstname",
                                                "person_lastname", "person_birthdate",
                                                "person_code", "is_godfather",
                                                "modified_comment", "modified_on",
                                                "modified_by", "deleted");
        
        while (rs.next()) result.add(new DomBaptismHistory(rs, cols));
        
        rs.close();
        ps.close();
        
        return result;
    }
    
    /**
     * Makes the stored godparents match lstGodParents, using DomPerson.equals through contains.
     * Persons stored but not in the list are removed, persons in the list but not stored are
     * added, and persons in both are left untouched.
     */
    public void setGodParents(int baptismId, 
                              List<DomPerson> lstGodParents) throws SQLException 
    {
        List<DomPerson> lst = getGodParents(baptismId);
        
        // remove godparents no longer in the list
        String sql = "{call remove_baptism_godparent(?, ?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        // A JDBC statement keeps a bound parameter across executions until it is set again, so the
        // congregation id is bound once and only the baptism and person ids are rebound in the
        // loop.
        cs.setInt(3, Session.congregation().getId());
        
        for (DomPerson person : lst)
        {
            if (lstGodParents.contains(person)) continue;
            cs.setInt(1, baptismId);
            cs.setInt(2, person.getId());
            cs.execute();
        }
        
        // All removals run and their statement is closed before the add statement is prepared the
        // same way.
        cs.close();

        // add new godparents
        sql = "{call add_baptism_godparent(?, ?, ?)}";
        cs = Session.prepareCall(sql);
        cs.setInt(3, Session.congregation().getId());
        
        for (DomPerson person : lstGodParents)
        {
            if (lst.contains(person)) continue;
            cs.setInt(1, baptismId);
            cs.setInt(2, person.getId());
            cs.execute();
        }
        
        cs.close();
    }
//#endregion
}
