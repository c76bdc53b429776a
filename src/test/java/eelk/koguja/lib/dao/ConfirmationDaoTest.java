/*
 * Runs one confirmation record through its whole life against the test database. It creates a
 * confirmand and a helper, stores the confirmation, attaches the helper as participant, then reads
 * the record back, modifies it, searches for it, clears its participants and deletes it. Each step
 * depends on the one before and runs in the same uncommitted session. The id returned by create is
 * the key for every later call.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomConfirmationHistory;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.ConfirmationResult;

import java.sql.Date;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Confirmation jobs: create with participants, get, modify (history), search, delete.
 */
public class ConfirmationDaoTest extends DbTestBase {

	private final MConfirmation confirmations = MConfirmation.instance();

	@Test
	public void createGetModifySearchDelete() throws Exception {
		DomPerson confirmand = createPerson("Liis", "Leeritav", "2008-04-04", 1);
		DomPerson helper = createPerson("Ants", "Abiline", "1970-07-07", 0);
		DomConfirmation c = new DomConfirmation();
		// The number is fetched for the session's congregation before create, and the read-back
		// record must carry the same number.
		c.setDocNr(MConfirmation.getNextDocNr(congregation.getId()));
		c.setCongregationId(congregation.getId());
		c.setCongregationName(congregation.getName());
		c.setState(DomEvent.READY);
		c.setEventDate(Date.valueOf("2024-05-19"));
		c.setPersonId(confirmand.getId());
		// The mark is the field the modify step changes, so the history row must still hold this
		// old value.
		c.setMark("nelipühad");
		int id = confirmations.create(c);
		DomParticipant part = new DomParticipant();
		part.setPerson(helper);
		// Any valid role id will do, so the first listed role is used; the database must hold at
		// least one role.
		part.setRoleId(MRole.listRoles().get(0).getId());
		// Participants are stored in a separate call after create because they need the id that
		// create returned.
		confirmations.setParticipants(id, Collections.singletonList(part));

		DomConfirmation got = confirmations.get(id);
		assertEquals(c.getDocNr(), got.getDocNr());
		// get returns the confirmand's name alongside the person id, so the read-back record
		// carries the person's data.
		assertEquals(confirmand.getFirstName(), got.getPersonFirstName());
		assertEquals("nelipühad", got.getMark());
		assertEquals(helper.getId(), confirmations.getParticipants(id).get(0).getPersonId());

		got.setMark("suvi");
		got.setModifiedComment("märge muudetud");
		confirmations.modify(got);
		assertEquals("suvi", confirmations.get(id).getMark());
		// One modify must leave exactly one history row, holding the mark from before the change
		// together with the comment given for it.
		List<DomConfirmationHistory> history = confirmations.getConfirmationHistory(id);
		assertEquals(1, history.size());
		assertEquals("nelipühad", history.get(0).getMark());
		assertEquals("märge muudetud", history.get(0).getModifiedComment());

		ConfirmationExpression e = new ConfirmationExpression();
		e.lastName.setValue(confirmand.getLastName());
		e.eventDateStart.setValue(Date.valueOf("2024-05-01"));
		// The event date 2024-05-19 lies inside 1 May to 31 May, so the search finds the record
		// once. Moving the end to 18 May puts it one day before the event, and the search must
		// then come back empty.
		e.eventDateEnd.setValue(Date.valueOf("2024-05-31"));
		List<ConfirmationResult> found = confirmations.search(e);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		e.eventDateEnd.setValue(Date.valueOf("2024-05-18"));
		assertTrue(confirmations.search(e).isEmpty());

		// An empty list removes the helper link before the record itself is deleted.
		confirmations.setParticipants(id, Collections.<DomParticipant>emptyList());
		assertTrue(confirmations.getParticipants(id).isEmpty());
		confirmations.delete(id);
		// After delete, get throws ObjectNotFound instead of returning null.
		assertThrows(ObjectNotFound.class, () -> confirmations.get(id));
	}
}
