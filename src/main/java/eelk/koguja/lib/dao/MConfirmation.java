/*
 * Reads and writes confirmation records through database views and stored functions, using
 * statements prepared on the shared Session connection. Lookups, searches, participants and
 * history rows come from views or a search function and are turned into model objects. Create,
 * modify and delete go through stored calls that also receive the current session congregation.
 * Participants are synchronized by comparing the stored list with a new list. Each method
 * prepares, runs and closes its own statement, so calls need no particular order.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomConfirmationHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.ConfirmationResult;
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

public class MConfirmation extends Model<DomConfirmation, ConfirmationExpression, ConfirmationResult> {

  /**
   * Single shared instance, created lazily by instance() and reused for every later call.
   */
  private static MConfirmation theInstance;

  private MConfirmation() {}

  public static MConfirmation instance() {
    if (theInstance == null)
      theInstance = new MConfirmation();
    return theInstance;
  }

  /**
   * Finds a confirmation not yet linked to a person record (person_id IS NULL) that matches the
   * event date and the person's last name, first name and birth date exactly.
   */
  public static DomConfirmation getConfirmationForPerson(Date eventDate, DomPerson person) throws SQLException {
    String sql = "SELECT * " +
                 "  FROM v_my_confirmations " +
                 " WHERE person_id IS NULL " +
                 "   AND event_date = ? " +
                 "   AND person_lastname = ? " +
                 "   AND person_firstname = ? " +
                 "   AND person_birthdate = ? ";

    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setDate(1, eventDate);
    ps.setString(2, person.getLastName());
    ps.setString(3, person.getFirstName());
    ps.setDate(4, person.getBirthDate());

    ResultSet rs = ps.executeQuery();
    // Only the first matching row is returned; the query has no ORDER BY, so with several matches
    // which one comes back is up to the database. No match gives null.
    DomConfirmation result = rs.next() ? new DomConfirmation(rs) : null;

    rs.close();
    ps.close();

    return result;
  }

  /**
   * Returns the confirmation linked to this person with the latest event_date, or null if there is
   * none.
   */
  public static DomConfirmation getConfirmationForPerson(int personId) throws SQLException {
    String sql = "SELECT * " +
        "  FROM v_my_confirmations " +
         " WHERE person_id = ? " +
        " ORDER BY event_date DESC ";

    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setInt(1, personId);

    ResultSet rs = ps.executeQuery();
    DomConfirmation result = rs.next() ? new DomConfirmation(rs) : null;

    rs.close();
    ps.close();

    return result;
  }

  /**
   * Reports whether the stored record was modified after the given copy was loaded; a null
   * argument or a record that no longer exists gives false.
   */
  public static boolean isDirty(DomConfirmation confirmation) throws SQLException {
    if (confirmation == null)
      return false;

    DomConfirmation c = null;
    try {
      c = instance().get(confirmation.getId());
    } catch (ObjectNotFound e) {
      // võimalik, et kiri on kustutatud
      return false;
    }

    // Example: a copy loaded with modified_on 10:00 while the database row now shows 10:05 gives
    // true, meaning someone else saved in between.
    return confirmation.getModified_on().before(c.getModified_on());
  }

  /**
   * Asks the database function for the next document number for a congregation; a null
   * congregation is passed through as SQL NULL.
   */
  public static String getNextDocNr(Integer congregation) throws SQLException {

    String sql = "{? = call get_next_confirmation_doc_nr(?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.VARCHAR);
    cs.setObject(2, congregation, Types.INTEGER);
    cs.execute();
    String result = cs.getString(1);
    cs.close();

    return result;
  }

  /**
   * Inserts a confirmation through create_confirmation and returns the new id, which is also
   * written back into the object when the function returns one.
   */
  @Override
  public int create(DomConfirmation confirmation) throws SQLException {
    // The document number is computed inside the call by a subquery, so parameter 3 feeds
    // get_next_confirmation_doc_nr and parameters 4 to 20 are the function's remaining arguments.
    String sql = "{? = call create_confirmation(?, " +
                 "(select get_next_confirmation_doc_nr(?))," +
                 "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    // The session's congregation is passed separately from the record's own congregation.
    cs.setInt(2, Session.current().getCongregation().getId());
    // The record's congregation is bound twice, once for numbering and once as the stored
    // congregation; if it is null both become SQL NULL.
    if (confirmation.getCongregationId() == null) {
      cs.setNull(3, Types.INTEGER);
      cs.setNull(4, Types.INTEGER);
    } else {
      cs.setInt(3, confirmation.getCongregationId());
      cs.setInt(4, confirmation.getCongregationId());
    }

    cs.setString(5, confirmation.getCongregationName());
    cs.setDate(6, confirmation.getApplicationDate());
    if (confirmation.getState() == null)
      cs.setNull(7, Types.INTEGER);
    else
      cs.setInt(7, confirmation.getState());
    cs.setDate(8, confirmation.getEventDate());
    cs.setDate(9, confirmation.getEventFuzzyDate());
    cs.setTime(10, confirmation.getEventStart());
    cs.setTime(11, confirmation.getEventEnd());

    cs.setString(12, confirmation.getScripturalPassage());
    cs.setString(13, confirmation.getLegitimation());
    if (confirmation.getOffciantId() == null)
      cs.setNull(14, Types.INTEGER);
    else
      cs.setInt(14, confirmation.getOffciantId());

    if (confirmation.getLocationId() == null)
      cs.setNull(15, Types.INTEGER);
    else
      cs.setInt(15, confirmation.getLocationId());

    cs.setString(16, confirmation.getComment());
    if (confirmation.getPersonId() == null)
      cs.setNull(17, Types.INTEGER);
    else
      cs.setInt(17, confirmation.getPersonId());

    cs.setString(18, confirmation.getMark());
    cs.setString(19, confirmation.getBook());
    cs.setString(20, confirmation.getPage());

    cs.execute();
    // getInt returns 0 for SQL NULL, so the id is only copied into the object after getObject
    // confirms a real value came back; in that case the method returns 0.
    int result = cs.getInt(1);
    if (cs.getObject(1) != null)
      confirmation.setId(result);
    cs.close();

    return result;
  }

  /**
   * Updates an existing confirmation through modify_confirmation; unlike create it passes the
   * record id and the change comment, and it leaves the document number untouched.
   */
  @Override
  public void modify(DomConfirmation confirmation) throws SQLException {

    String sql = "{? = call modify_confirmation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.registerOutParameter(1, Types.INTEGER);
    // The object must already carry an id.
    cs.setInt(2, confirmation.getId());
    cs.setInt(3, Session.current().getCongregation().getId());
    if (confirmation.getCongregationId() == null) {
      cs.setNull(4, Types.INTEGER);
    } else {
      cs.setInt(4, confirmation.getCongregationId());
    }

    cs.setString(5, confirmation.getCongregationName());
    cs.setDate(6, confirmation.getApplicationDate());
    if (confirmation.getState() == null)
      cs.setNull(7, Types.INTEGER);
    else
      cs.setInt(7, confirmation.getState());
    cs.setDate(8, confirmation.getEventDate());
    cs.setDate(9, confirmation.getEventFuzzyDate());
    cs.setTime(10, confirmation.getEventStart());
    cs.setTime(11, confirmation.getEventEnd());

    cs.setString(12, confirmation.getScripturalPassage());
    cs.setString(13, confirmation.getLegitimation());
    if (confirmation.getOffciantId() == null)
      cs.setNull(14, Types.INTEGER);
    else
      cs.setInt(14, confirmation.getOffciantId());

    if (confirmation.getLocationId() == null)
      cs.setNull(15, Types.INTEGER);
    else
      cs.setInt(15, confirmation.getLocationId());

    cs.setString(16, confirmation.getComment());

    if (confirmation.getPersonId() == null)
      cs.setNull(17, Types.INTEGER);
    else
      cs.setInt(17, confirmation.getPersonId());

    cs.setString(18, confirmation.getMark());
    cs.setString(19, confirmation.getBook());
    cs.setString(20, confirmation.getPage());

    // Extra argument that create does not send; the history view exposes it as modified_comment.
    cs.setString(21, confirmation.getModifiedComment());

    // The function's integer result is registered but not read.
    cs.execute();
    cs.close();
  }

  /**
   * Loads one confirmation from v_my_confirmations and throws ObjectNotFound when no row matches.
   */
  @Override
  public DomConfirmation get(int objectID) throws SQLException, ObjectNotFound {
    DomConfirmation result = null;

    String sql = "SELECT * " +
                 "  FROM v_my_confirmations " +
                 " WHERE id = ?";

    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setInt(1, objectID);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      result = new DomConfirmation(rs);
    }

    rs.close();
    ps.close();

    if (result == null)
      throw new ObjectNotFound(objectID);

    return result;
  }


  /**
   * Deletes through delete_confirmation, passing the session congregation alongside the record id.
   */
  @Override
  public void delete(int objectID) throws SQLException, ObjectNotFound {
    String sql = "{call delete_confirmation(?, ?)}";

    CallableStatement cs = Session.prepareCall(sql);
    cs.setInt(1, objectID);
    cs.setInt(2, Session.congregation().getId());
    cs.execute();
    cs.close();
  }

  /**
   * Runs the search function with all 20 criteria bound by position, so their order must match the
   * function's parameter list; an unset criterion is bound as null through setObject or the typed
   * setters.
   */
  @Override
  public List<ConfirmationResult> search(ConfirmationExpression expression) throws SQLException {

    String sql = "SELECT " + ConfirmationResult.getFields() +
                 "  FROM f_search_confirmation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    PreparedStatement ps = Session.prepareStatement(sql);
    // Text criteria go through the Util helpers before binding; names additionally go through
    // metaToDb.
    ps.setString(1, Util.c(expression.documentNumberFrom.getValue()));
    ps.setString(2, Util.c(expression.documentNumberTo.getValue()));
    ps.setObject(3, expression.congregation.getValue(), Types.INTEGER);
    ps.setObject(4, expression.state.getValue(), Types.INTEGER);
    ps.setObject(5, expression.stateExcept.getValue(), Types.INTEGER);
    ps.setDate  (6, expression.eventDateStart.getValue());
    ps.setDate  (7, expression.eventDateEnd.getValue());
    ps.setDate  (8, expression.appDateStart.getValue());
    ps.setDate  (9, expression.appDateEnd.getValue());
    ps.setTime  (10, expression.eventTimeStart.getValue());
    ps.setTime  (11, expression.eventTimeEnd.getValue());
    ps.setObject(12, expression.place.getValue(), Types.INTEGER);
    ps.setString(13, Util.metaToDb(expression.lastName.getValue()));
    ps.setString(14, Util.metaToDb(expression.firstName.getValue()));
    ps.setDate  (15, expression.birthDate.getValue());
    ps.setObject(16, expression.ageFrom.getValue(), Types.INTEGER);
    ps.setObject(17, expression.ageTo.getValue(), Types.INTEGER);
    ps.setObject(18, expression.sex.getValue(), Types.INTEGER);
    ps.setString(19, Util.metaToDb(Util.c(expression.participantFirstName.getValue())));
    ps.setString(20, Util.metaToDb(Util.c(expression.participantLastName.getValue())));

    ResultSet rs = ps.executeQuery();
    // Rows are turned into result objects by ConfirmationResult, which also supplies the selected
    // column list.
    List<ConfirmationResult> list = ConfirmationResult.fromResultSet(rs);
    rs.close();
    ps.close();

    return list;
  }

  /**
   * Reads the participants of one confirmation, passing the exact column set that
   * MParticipant.fromResultSet should read from each row.
   */
  public List<DomParticipant> getParticipants(int confirmationId) throws SQLException {
    String sql = "SELECT * FROM v_confirmations_participants WHERE confirmation_id = ?";

    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setInt(1, confirmationId);
    ResultSet rs = ps.executeQuery();
    List<DomParticipant> result = MParticipant.fromResultSet(rs, Util.createStringSet(
        "id",
        "confirmation_id",
        "person_id",
        "role_id",
        "person_firstname",
        "person_lastname",
        "person_deathdate"));

    rs.close();
    ps.close();
    return result;
  }
  /**
   * Makes the stored participants match lstParts: removes those no longer present, adds new ones
   * and rewrites changed ones.
   */
  public void setParticipants(int confirmationId, List<DomParticipant> lstParts) throws SQLException {

    // The stored list is read before any change, so every comparison below is against the state at
    // the start of the call.
    List<DomParticipant> lst = getParticipants(confirmationId);

    String insSql = "{? = call create_confirmation_participant(?, ?, ?, ?)}";
    String modSql = "{call modify_confirmation_participant(?, ?, ?, ?, ?)}";
    String delSql = "{call delete_confirmation_participant(?, ?)}";

    // contains relies on DomParticipant.equals, so a stored participant is deleted only when no
    // element of the new list equals it.
    for (DomParticipant initPart : lst) {
      if (!lstParts.contains(initPart)) {
        MParticipant.instance().deleteParticipant(initPart, delSql, confirmationId);
      }
    }

    // A participant that equals no stored one is created; otherwise it is matched against the
    // stored list to decide whether it needs rewriting.
    for (DomParticipant part : lstParts) {
      if (!lst.contains(part)) {
        MParticipant.instance().createParticipant(confirmationId, part, insSql);
      } else {
        for (DomParticipant initPart : lst) {

          // Checked before equals so that a participant whose fields are all unchanged leaves the
          // loop without a modify call.
          if (initPart.hasEqualFields(part)) {
            break;
          }

          // Equal by equals but not by fields means the participant exists with changed data, so
          // it is written back once and the scan stops.
          if (initPart.equals(part)) {
            MParticipant.instance().modifyParticipant(confirmationId, part, modSql);
            break;
          }
        }
      }
    }
  }

  /**
   * Reads every history row of one confirmation in the order the view returns them; an empty list
   * means no history.
   */
  public List<DomConfirmationHistory> getConfirmationHistory(int confirmationId) throws SQLException {
    String sql = " SELECT * FROM v_my_confirmations_history WHERE confirmation_id = ? ";
    PreparedStatement ps = Session.prepareStatement(sql);
    ps.setObject(1, confirmationId, Types.INTEGER);

    List<DomConfirmationHistory> result = new ArrayList<DomConfirmationHistory>();

    ResultSet rs = ps.executeQuery();

    // Column set handed to each DomConfirmationHistory so it reads exactly these fields from the
    // row.
    Set<String> cols = Util.createStringSet("id", "confirmation_id", "congregation_id", "congregation_name",
        "application_date", "state", "event_date", "event_date_fuzzy_end",
        "event_start", "event_end", "donation_id", "scriptural_passage", "legitimation",
        "officiant_id", "location_id", "comment", "person_id", "person_firstname",
        "person_lastname", "person_birthdate", "person_code", "mark", "modified_comment",
        "modified_on", "modified_by", "deleted");

    while (rs.next()) {
      result.add(new DomConfirmationHistory(rs, cols));
    }

    rs.close();
    ps.close();

    return result;
  }

}
