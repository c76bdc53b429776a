/*
 * Reads and writes wedding records for the current session. Reads use prepared SELECTs over the
 * database views, and writes go through stored functions and procedures called with
 * CallableStatement, all obtained from Session. The singleton returned by instance() fulfils the
 * generic Model contract (create, get, modify, delete, search) and also handles participants and
 * history. Static helpers cover person-based lookup and creation, a stale-copy check built on get,
 * and document numbering. Every method binds its parameters by position in exactly the order the
 * SQL text lists them, reads the result, then closes the result set before the statement.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;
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

/**
 * The Model type arguments tie this class to DomWedding as the entity, WeddingExpression as the
 * search filter and WeddingResult as the search row.
 */
public class MWedding extends Model<DomWedding, WeddingExpression, WeddingResult> {

    /**
     * Created on the first call to instance() and returned unchanged by every later call.
     */
    private static MWedding theInstance;

    /**
     * Private, so the only way to obtain an instance is instance().
     */
    private MWedding()
    {
        
    }
    
    public static MWedding instance()
    {
        // Lazy creation: nothing is built until a caller first asks for the instance.
        if (theInstance == null)
            theInstance = new MWedding();
        return theInstance;
    }

    /**
     * Retrieve wedding from db by event date and bride or groom info
     * @param eventDate
     * @param person bride or groom
     * @return DomWedding instance or null if not found
     * @throws SQLException
     */
    public static DomWedding getWeddingForPerson(Date eventDate, DomPerson person)
            throws SQLException
    {
        // A sex of 0 selects the groom columns and any other value selects the bride columns. The
        // same word fills all four %1$S slots, and the upper-case S conversion writes it in
        // capitals, e.g. sex 0 gives "GROOM_id IS NULL AND GROOM_lastname = ?". Only rows where
        // that side has no linked person id can match, so the person is found by name and birth
        // date.
        final String sql =
            String.format("SELECT * FROM v_my_weddings " +
                          "WHERE event_date = ? AND %1$S_id IS NULL " +
                                "AND %1$S_lastname = ? AND %1$S_firstname = ? AND %1$S_birthdate = ?",
                          person.getSex() == 0 ? "groom" : "bride");
        PreparedStatement ps = Session.prepareStatement(sql);
        // Parameter positions follow the placeholders: event date, then last name, first name and
        // birth date of the chosen side.
        ps.setDate(1, eventDate);
        ps.setString(2, person.getLastName());
        ps.setString(3, person.getFirstName());
        ps.setDate(4, person.getBirthDate());
        ResultSet rs = ps.executeQuery();
        DomWedding result = null;
        // Only the first row is turned into a DomWedding. The query has no ORDER BY, so if several
        // rows match, the database decides which one is returned.
        if (rs.next()) {
            result = new DomWedding(rs);
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Retrieve the latest wedding from db by person, bride or groom
     * @param personId bride or groom id
     * @return DomWedding instance or null if not found
     * @throws SQLException
     */
    public static DomWedding getWeddingForPerson(final int personId)
            throws SQLException
    {
        // The OR makes the person match in either role. Descending event_date puts the most recent
        // wedding first, which is the only row read below.
        final String sql = "SELECT * FROM v_my_weddings "
                + "WHERE bride_id = ? OR groom_id = ?  ORDER BY event_date DESC";

        final PreparedStatement ps = Session.prepareStatement(sql);

        // The same id fills both placeholders, one for the bride column and one for the groom
        // column.
        ps.setInt(1, personId);
        ps.setInt(2, personId);

        final ResultSet rs = ps.executeQuery();

        final DomWedding result;

        // Any later, older weddings in the result set are ignored.
        if (rs.next()) {
            result = new DomWedding(rs);
        }
        else {
            result = null;
        }

        rs.close();
        ps.close();
        return result;
    }

    /**
     * Creates wedding record from the bride and groom data of the given wedding.
     *
     * @return the value returned by create_person_wedding; the wedding id is set only when it is not null.
     *
     * @throws java.sql.SQLException
     */
    public static int createForPerson(final DomWedding wedding)
        throws SQLException
    {
        // Parameter 1 is the function's return value and parameters 2 to 18 are the seventeen
        // inputs, so each setter index below must stay in step with this list.
        final String sql = "{? = call create_person_wedding" +
            "(?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?" +
            ")}";

        CallableStatement cs = Session.prepareCall(sql);

        cs.registerOutParameter(1, java.sql.Types.INTEGER);
        // The congregation of the logged-in session is passed separately from the wedding's own
        // congregation in parameter 3.
        cs.setInt(2, Session.current().getCongregation().getId());

        // setObject with an explicit SQL type lets a null Integer be sent as SQL NULL instead of
        // being unboxed.
        cs.setObject(3, wedding.getCongregationId(), Types.INTEGER);
        cs.setString(4, wedding.getCongregationName());
        cs.setObject(5, wedding.getState(), Types.INTEGER);

        cs.setDate(6, wedding.getEventDate());

        cs.setObject(7, wedding.getBrideId(), Types.INTEGER);
        cs.setString(8, wedding.getBrideFirstName());
        cs.setString(9, wedding.getBrideLastName());
        cs.setDate(10, wedding.getBrideBirthdate());
        cs.setString(11, wedding.getBrideCode());

        cs.setObject(12, wedding.getGroomId(), Types.INTEGER);
        cs.setString(13, wedding.getGroomFirstName());
        cs.setString(14, wedding.getGroomLastName());
        cs.setDate(15, wedding.getGroomBirthdate());
        cs.setString(16, wedding.getGroomCode());

        // The two Boolean flags are bound the same way, so a null flag reaches the function as
        // NULL rather than false.
        cs.setObject(17, wedding.isMarriageRegistered(), Types.BOOLEAN);
        cs.setObject(18, wedding.isMarriageConvetionVerified(), Types.BOOLEAN);

        cs.execute();

		// getInt returns 0 for an SQL NULL, so the getObject check below decides whether an id
		// really came back. If it is null, the wedding keeps its old id and the caller receives 0.
		final int result = cs.getInt(1);

		if (cs.getObject(1) != null) {
			wedding.setId(result);
		}

        cs.close();

        return result;
    }

    /**
     * Updates existing wedding with the bride and groom data of the given wedding.
     * 
     * @throws java.sql.SQLException
     */
    public static void modifyForPerson(final DomWedding wedding)
            throws SQLException
    {
        // Seventeen inputs and no return value. Unlike createForPerson, no session congregation is
        // passed; the wedding is identified by its id alone.
        final String sql = "{call modify_person_wedding" +
            "(?, ?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?" +
            ")}";
        final CallableStatement cs = Session.prepareCall(sql);

        // getId is bound with setInt, so the wedding must already carry an id.
        cs.setInt(1, wedding.getId());

        cs.setObject(2, wedding.getCongregationId(), Types.INTEGER);
        cs.setString(3, wedding.getCongregationName());
        cs.setObject(4, wedding.getState(), Types.INTEGER);

        cs.setDate(5, wedding.getEventDate());

        cs.setObject(6, wedding.getBrideId(), Types.INTEGER);
        cs.setString(7, wedding.getBrideFirstName());
        cs.setString(8, wedding.getBrideLastName());
        cs.setDate(9, wedding.getBrideBirthdate());
        cs.setString(10, wedding.getBrideCode());

        cs.setObject(11, wedding.getGroomId(), Types.INTEGER);
        cs.setString(12, wedding.getGroomFirstName());
        cs.setString(13, wedding.getGroomLastName());
        cs.setDate(14, wedding.getGroomBirthdate());
        cs.setString(15, wedding.getGroomCode());

        cs.setObject(16, wedding.isMarriageRegistered(), Types.BOOLEAN);
        cs.setObject(17, wedding.isMarriageConvetionVerified(), Types.BOOLEAN);

        cs.execute();

        cs.close();
    }

    /**
     * Are there any modifications made after the observed modification date? Method compares the modification time
     * that was observed by the client and the existing modification time.
     * 
     * @param wedding
     *            to verify {@link DomWedding#getModified_on()}
     * @return true if the wedding in the database was modified after the given one, false otherwise
     *         or if it does not exist
     * @throws SQLException
     */
    public static boolean isDirty(final DomWedding wedding)
        throws SQLException
    {
        // A null wedding is treated as not stale.
        if (wedding == null)
            return false;
        DomWedding p = null;
        try {
            // Re-reads the stored row through get, so it sees whatever v_my_weddings currently
            // shows. A row that is no longer found counts as not dirty.
            p = MWedding.instance().get(wedding.getId());
        }
        catch (ObjectNotFound e) {
            return false;
        }
        // The result is true only when the client's copy is strictly older than the stored one.
        // Equal timestamps mean nobody saved in between.
        if (wedding.getModified_on().before(p.getModified_on()))
            return true;
        return false;
    }

    /**
     * Get next wedding document number for the congregation.
     *
     * @return String line including the formatted sequence number.
     *
     * @throws SQLException
     */
    public static String getNextDocNr(final Integer congregation) throws SQLException
    {
        // The function's single argument is the congregation. setObject lets a null congregation
        // be sent as NULL, and the formatted string comes back through the VARCHAR out parameter.
        final String sql = "{? = call get_next_wedding_doc_nr(?)}";
        final CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setObject(2, congregation, Types.INTEGER);
        cs.execute();
        final String result = cs.getString(1);
        cs.close();
        return result;
    }

    @Override
    public int create(final DomWedding wedding)
        throws SQLException
    {
        // The document number is not bound from Java. The nested get_next_wedding_doc_nr(?) call
        // computes it inside the statement from parameter 3. That leaves 28 parameters: the return
        // value, the session congregation, the doc-number input, then 25 wedding fields starting
        // at index 4.
        final String sql = "{? = call create_wedding" +
            "(?, (select get_next_wedding_doc_nr(?))," +
            " ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?)}";
        
        final CallableStatement cs = Session.prepareCall(sql);
        
        cs.registerOutParameter(1, java.sql.Types.INTEGER);
        // The acting congregation of the session, as in createForPerson.
        cs.setInt(2, Session.current().getCongregation().getId());

        // The wedding's congregation fills two slots: index 3 feeds the document-number subquery
        // and index 4 is stored as the wedding's congregation. When it is null, both become NULL.
        if (wedding.getCongregationId() == null) {
            cs.setNull(3, Types.INTEGER);
            cs.setNull(4, Types.INTEGER);
        }
        else {
            cs.setInt(3, wedding.getCongregationId());
            cs.setInt(4, wedding.getCongregationId());
        }

        cs.setString(5, wedding.getCongregationName());
        cs.setDate(6, wedding.getApplicationDate());
        // Every Integer or Boolean field goes through a null check, because setInt and setBoolean
        // take primitives and unboxing a null would throw NullPointerException; setNull sends SQL
        // NULL instead.
        if (wedding.getState() == null)
            cs.setNull(7, Types.INTEGER);
        else
            cs.setInt(7, wedding.getState());
        // Parameter 9 carries the fuzzy event date, which getWeddingHistory reads back under the
        // column name event_date_fuzzy_end.
        cs.setDate(8, wedding.getEventDate());
        cs.setDate(9, wedding.getEventFuzzyDate());
        cs.setTime(10, wedding.getEventStart());
        cs.setTime(11, wedding.getEventEnd());
        cs.setString(12, wedding.getScripturalPassage());
        cs.setString(13, wedding.getLegitimation());

        if (wedding.getOffciantId() == null) {
            cs.setNull(14, Types.INTEGER);
        }
        else {
            cs.setInt(14, wedding.getOffciantId());
        }

        if (wedding.getLocationId() == null) {
            cs.setNull(15, Types.INTEGER);
        }
        else {
            cs.setInt(15, wedding.getLocationId());
        }

        // Strings, dates and times are passed to their setters directly, without the explicit null
        // branches used for numeric fields.
        cs.setString(16, wedding.getComment());

        if (wedding.getBrideId() == null) {
            cs.setNull(17, Types.INTEGER);
        }
        else {
            cs.setInt(17, wedding.getBrideId());
        }

        if (wedding.getBrideMaritalStatus() == null) {
            cs.setNull(18, Types.INTEGER);
        }
        else {
            cs.setInt(18, wedding.getBrideMaritalStatus());
        }

        if (wedding.getGroomId() == null) {
            cs.setNull(19, Types.INTEGER);
        }
        else {
            cs.setInt(19, wedding.getGroomId());
        }
        
        if (wedding.getGroomMaritalStatus() == null) {
            cs.setNull(20, Types.INTEGER);
        }
        else {
            cs.setInt(20, wedding.getGroomMaritalStatus());
        }

        if (wedding.getNewCongregationId() == null) {
            cs.setNull(21, Types.INTEGER);
        }
        else {
            cs.setInt(21, wedding.getNewCongregationId());
        }

        if (wedding.isMarriageRegistered() == null) {
            cs.setNull(22, Types.BOOLEAN);
        }
        else {
            cs.setBoolean(22, wedding.isMarriageRegistered());
        }

        cs.setDate(23, wedding.getMarriageRegDate());
        cs.setString(24, wedding.getMarriageRegPlace());
        // The marriage registration block covers the flag at 22, then date, place and certificate
        // number at 23 to 25.
        cs.setString(25, wedding.getMarriageCertNo());

        if (wedding.isMarriageConvetionVerified() == null) {
            cs.setNull(26, Types.BOOLEAN);
        }
        else {
            cs.setBoolean(26, wedding.isMarriageConvetionVerified());
        }

        // Book and page are the last two inputs, at 27 and 28.
        cs.setString(27, wedding.getBook());
        cs.setString(28, wedding.getPage());
        
        cs.execute();

		// Same id handling as createForPerson: the id is stored on the wedding only when the
		// function returned a non-null value, and 0 is returned otherwise.
		final int result = cs.getInt(1);

		if (cs.getObject(1) != null) {
			wedding.setId(result);
		}

		cs.close();
        
        return result;
    }

    @Override
    public void modify(final DomWedding wedding)
        throws SQLException
    {
        // Indexes run one ahead of create from the start: 2 is the wedding id, 3 the session
        // congregation and 4 the wedding's congregation. There is no document-number subquery.
        // From index 5 to 28 the positions match create, and 29 is an extra input.
        final String sql = "{? = call modify_wedding" +
            "(?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?, ?," +
            " ?, ?, ?, ?, ?, ?, ?)}";

        final CallableStatement cs = Session.prepareCall(sql);
        cs.registerOutParameter(1, java.sql.Types.INTEGER);
        cs.setInt(2, wedding.getId());
        // The session congregation is passed on every modify, alongside the target id.
        cs.setInt(3, Session.current().getCongregation().getId());

        if (wedding.getCongregationId() == null) {
            cs.setNull(4, Types.INTEGER);
        }
        else {
            cs.setInt(4, wedding.getCongregationId());
        }

        cs.setString(5, wedding.getCongregationName());
        cs.setDate(6, wedding.getApplicationDate());
        if (wedding.getState() == null)
            cs.setNull(7, Types.INTEGER);
        else
            cs.setInt(7, wedding.getState());
        cs.setDate(8, wedding.getEventDate());
        cs.setDate(9, wedding.getEventFuzzyDate());
        cs.setTime(10, wedding.getEventStart());
        cs.setTime(11, wedding.getEventEnd());
        cs.setString(12, wedding.getScripturalPassage());
        cs.setString(13, wedding.getLegitimation());

        if (wedding.getOffciantId() == null) {
            cs.setNull(14, Types.INTEGER);
        }
        else {
            cs.setInt(14, wedding.getOffciantId());
        }

        if (wedding.getLocationId() == null) {
            cs.setNull(15, Types.INTEGER);
        }
        else {
            cs.setInt(15, wedding.getLocationId());
        }

        cs.setString(16, wedding.getComment());

        if (wedding.getBrideId() == null) {
            cs.setNull(17, Types.INTEGER);
        }
        else {
            cs.setInt(17, wedding.getBrideId());
        }

        if (wedding.getBrideMaritalStatus() == null) {
            cs.setNull(18, Types.INTEGER);
        }
        else {
            cs.setInt(18, wedding.getBrideMaritalStatus());
        }

        if (wedding.getGroomId() == null) {
            cs.setNull(19, Types.INTEGER);
        }
        else {
            cs.setInt(19, wedding.getGroomId());
        }
        
        if (wedding.getGroomMaritalStatus() == null) {
            cs.setNull(20, Types.INTEGER);
        }
        else {
            cs.setInt(20, wedding.getGroomMaritalStatus());
        }

        if (wedding.getNewCongregationId() == null) {
            cs.setNull(21, Types.INTEGER);
        }
        else {
            cs.setInt(21, wedding.getNewCongregationId());
        }

        if (wedding.isMarriageRegistered() == null) {
            cs.setNull(22, Types.BOOLEAN);
        }
        else {
            cs.setBoolean(22, wedding.isMarriageRegistered());
        }

        cs.setDate(23, wedding.getMarriageRegDate());
        cs.setString(24, wedding.getMarriageRegPlace());
        cs.setString(25, wedding.getMarriageCertNo());

        if (wedding.isMarriageConvetionVerified() == null) {
            cs.setNull(26, Types.BOOLEAN);
        }
        else {
            cs.setBoolean(26, wedding.isMarriageConvetionVerified());
        }

        cs.setString(27, wedding.getBook());
        cs.setString(28, wedding.getPage());

        // Only modify sends a modification comment. It appears among the audit columns listed in
        // getWeddingHistory.
        cs.setString(29, wedding.getModifiedComment());

        cs.execute();
        cs.close();
    }
    
    /**
     * Reads from the same v_my_weddings view as the person lookups, so a row outside that view
     * counts as missing.
     */
    @Override
    public DomWedding get(final int objectID)
        throws SQLException, ObjectNotFound
    {
        DomWedding result = null;
        final String sql = "SELECT * FROM v_my_weddings WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, objectID);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            result = new DomWedding(rs);
        }

        rs.close();
        ps.close();
        
        // The statements are closed before ObjectNotFound is thrown, so the not-found path does
        // not leave them open.
        if (result == null)
            throw new ObjectNotFound(objectID);
        
        return result;
    }

    @Override
    public void delete(final int objectID)
        throws SQLException, ObjectNotFound
    {
        // The procedure receives the wedding id and the session congregation, in that order.
        final String sql = "{call delete_wedding(?, ?)}";
        CallableStatement cs = Session.prepareCall(sql);
        cs.setInt(1, objectID);
        cs.setInt(2, Session.congregation().getId());
        cs.execute();
        cs.close();
    }

    @Override
    public List<WeddingResult> search(final WeddingExpression e)
            throws SQLException
    {
        // The column list comes from WeddingResult.getFields(), so it matches what
        // WeddingResult.fromResultSet reads back. The twenty arguments are bound strictly in
        // f_search_wedding's positional order.
        final String sql = "SELECT " + WeddingResult.getFields() +
            "   FROM f_search_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement ps = Session.prepareStatement(sql);
        
        // The document-number bounds go through Util.c before binding.
        ps.setString(1, Util.c(e.documentNumberFrom.getValue()));
        ps.setString(2, Util.c(e.documentNumberTo.getValue()));
        // Numeric filters use setObject with INTEGER, so an unset filter becomes NULL instead of
        // failing on unboxing.
        ps.setObject(3, e.congregation.getValue(), Types.INTEGER);
        ps.setObject(4, e.state.getValue(), Types.INTEGER);
        // state and stateExcept are separate arguments, 4 and 5.
        ps.setObject(5, e.stateExcept.getValue(), Types.INTEGER);
        ps.setDate(6, e.eventDateStart.getValue());
        ps.setDate(7, e.eventDateEnd.getValue());
        ps.setDate(8, e.appDateStart.getValue());
        ps.setDate(9, e.appDateEnd.getValue());
        ps.setTime(10, e.eventTimeStart.getValue());
        ps.setTime(11, e.eventTimeEnd.getValue());
        ps.setObject(12, e.place.getValue(), Types.INTEGER);
        // Bride and groom names pass through Util.metaToDb and are given last name first.
        ps.setString(13, Util.metaToDb(e.brideLastName.getValue()));
        ps.setString(14, Util.metaToDb(e.brideFirstName.getValue()));
        ps.setDate(15, e.brideBirthDate.getValue());
        ps.setString(16, Util.metaToDb(e.groomLastName.getValue()));
        ps.setString(17, Util.metaToDb(e.groomFirstName.getValue()));
        ps.setDate(18, e.groomBirthDate.getValue());
        // Participant names go through Util.c and then Util.metaToDb, and are given first name
        // first (19, then 20), the opposite of the bride and groom order.
        ps.setString(19, Util.metaToDb(Util.c(e.participantFirstName.getValue())));
        ps.setString(20, Util.metaToDb(Util.c(e.participantLastName.getValue())));

        ResultSet rs = ps.executeQuery();
        List<WeddingResult> list = WeddingResult.fromResultSet(rs);
        rs.close();
        ps.close();
        return list;
    }
    
    /**
     * The wedding id is unboxed by setInt, so it must not be null.
     */
    public List<DomParticipant> getParticipants(Integer weddingId) throws SQLException
    {
        final String sql = "SELECT * FROM v_weddings_participants WHERE wedding_id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        ps.setInt(1, weddingId);
        ResultSet rs = ps.executeQuery();
        // The column set tells MParticipant.fromResultSet which columns to read from each row of
        // v_weddings_participants.
        List<DomParticipant> result = MParticipant.fromResultSet(rs,
                Util.createStringSet("id", "wedding_id", "person_id", "role_id",
                "person_firstname", "person_lastname", "person_deathdate"));
        rs.close();
        ps.close();
        return result;
    }
    
    /**
     * Synchronizes the stored participants with the given list: removes missing ones,
     * creates new ones and modifies the changed ones.
     */
    public void setParticipants(final Integer weddingId,
            final List<DomParticipant> lstParts) throws SQLException
    {
        // The stored participants are loaded first and compared against the caller's list. All
        // deletions run before any modification or creation.
        final List<DomParticipant> lst = getParticipants(weddingId);
        final String insSql = "{? = call create_wedding_participant(?, ?, ?, ?)}";
        final String modSql = "{call modify_wedding_participant(?, ?, ?, ?, ?)}";
        final String delSql = "{call delete_wedding_participant(?, ?)}";
        for (final DomParticipant initPart : lst) {
            // contains uses DomParticipant.equals, so a stored participant with no equal entry in
            // the new list is deleted.
            if (!lstParts.contains(initPart)) {
                MParticipant.instance().deleteParticipant(initPart, delSql, weddingId);
            }
        }
        for (final DomParticipant part : lstParts) {
            // A new entry equal to some stored one is an update candidate; an entry with no equal
            // stored one is created in the else branch.
            if (lst.contains(part)) {
                // The scan stops at the first stored entry that either has equal fields (nothing
                // is written) or is equal (a modify is issued).
                for (final DomParticipant initPart : lst) {
                    if (initPart.hasEqualFields(part))
                        break;
                    if (initPart.equals(part)) {
                        MParticipant.instance().modifyParticipant(weddingId, part, modSql);
                        break;
                    }
                }
            }
            else {
                MParticipant.instance().createParticipant(weddingId, part, insSql);
            }
        }
    }

    /**
     * Fetches the whole history of the wedding for a client to be able to view the changes
     * @throws java.sql.SQLException
     */
    public List<DomWeddingHistory> getWeddingHistory(final int weddingId) throws SQLException
    {
        // The query has no ORDER BY, so the history rows come back in whatever order the database
        // returns them.
        final String sql = " SELECT * FROM v_my_weddings_history WHERE wedding_id = ? ";

        final PreparedStatement ps = Session.prepareStatement(sql);
        // The int is boxed and bound with setObject as INTEGER.
        ps.setObject(1, weddingId, Types.INTEGER);

        final List<DomWeddingHistory> result = new ArrayList<>();
        final ResultSet rs = ps.executeQuery();
        // The first block names the wedding fields and the last four are the audit columns.
        // DomWeddingHistory reads each row using this set.
        final Set<String> cols = Util.createStringSet(
                "id", "wedding_id", "congregation_id", "congregation_name",
                "application_date", "state", "event_date", "event_date_fuzzy_end", "event_start",
                "event_end", "donation_id", "scriptural_passage", "legitimation",
                "officiant_id", "location_id", "comment",
                "bride_id", "bride_firstname", "bride_lastname", "bride_birthdate", "bride_code", "bride_marital_status",
                "groom_id", "groom_firstname", "groom_lastname", "groom_birthdate", "groom_code", "groom_marital_status",
                "new_congregation_id", "marriage_registered", "marriage_reg_date", "marriage_reg_place",
                "marriage_cert_no", "marriage_convention_verified",
                // audit columns:
                "modified_comment", "modified_on", "modified_by", "deleted");
        // Every history row becomes one DomWeddingHistory. When a wedding has no history, an empty
        // list is returned, not null.
        while (rs.next()) {
            result.add(new DomWeddingHistory(rs, cols));
        }
        rs.close();
        ps.close();

        return result;
    }

}
