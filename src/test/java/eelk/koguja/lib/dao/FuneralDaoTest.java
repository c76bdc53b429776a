/*
 * Runs one funeral record through create with a participant, read-back, modify with history, an
 * age search and delete. All steps sit in one test, depend on each other and share one session.
 * The deceased and an organist are created first as persons. The funeral points at the deceased,
 * and the organist is attached as participant once the funeral has its id.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomFuneralHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.FuneralResult;

import java.sql.Date;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Funeral jobs: create with participants, get, modify (history), search, delete.
 */
public class FuneralDaoTest extends DbTestBase {

	private final MFuneral funerals = MFuneral.instance();

	@Test
	public void createGetModifySearchDelete() throws Exception {
		DomPerson deceased = createPerson("Aino", "Lahkunu", "1930-02-02", 1);
		DomPerson organist = createPerson("Olev", "Organist", "1975-05-05", 0);
		DomFuneral f = new DomFuneral();
		f.setDocNr(MFuneral.getNextDocNr(congregation.getId()));
		f.setCongregationId(congregation.getId());
		f.setState(DomEvent.REGISTERED);
		f.setEventDate(Date.valueOf("2024-11-09"));
		f.setPersonId(deceased.getId());
		// The death date and place are stored with the funeral itself, and the death date is
		// checked on read-back.
		f.setDeathDate(Date.valueOf("2024-11-01"));
		f.setDeathPlace("Tartu");
		f.setGraveLocation("Raadi");
		f.setIsReburial(false);
		int id = funerals.create(f);
		DomParticipant part = new DomParticipant();
		part.setPerson(organist);
		part.setRoleId(MRole.listRoles().get(0).getId());
		// Participants need the id from create, so they are set in a separate call.
		funerals.setParticipants(id, Collections.singletonList(part));

		DomFuneral got = funerals.get(id);
		assertEquals(f.getDocNr(), got.getDocNr());
		assertEquals(deceased.getLastName(), got.getPersonLastName());
		assertEquals(Date.valueOf("2024-11-01"), got.getDeathDate());
		assertEquals("Raadi", got.getGraveLocation());
		assertEquals(organist.getId(), funerals.getParticipants(id).get(0).getPersonId());

		// Both the grave location and the state change. The history row must keep the old
		// location, Raadi.
		got.setGraveLocation("Rahumäe");
		got.setState(DomEvent.COMPLETED);
		got.setModifiedComment("haud muudetud");
		funerals.modify(got);
		assertEquals("Rahumäe", funerals.get(id).getGraveLocation());
		List<DomFuneralHistory> history = funerals.getFuneralHistory(id);
		assertEquals(1, history.size());
		assertEquals("Raadi", history.get(0).getGraveLocation());
		assertEquals("haud muudetud", history.get(0).getModifiedComment());

		FuneralExpression e = new FuneralExpression();
		e.lastName.setValue(deceased.getLastName());
		// Born 1930-02-02, the deceased is 94 at both the death date 2024-11-01 and the funeral
		// date 2024-11-09. The range 94 to 94 therefore finds the record.
		e.ageFrom.setValue(94);
		e.ageTo.setValue(94);
		List<FuneralResult> found = funerals.search(e);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		// A lower bound of 95 with no upper bound must find nothing. This holds only while the age
		// is reckoned at the 2024 dates rather than at today's date.
		e.ageFrom.setValue(95);
		e.ageTo.setValue(null);
		assertTrue(funerals.search(e).isEmpty());

		funerals.delete(id);
		assertThrows(ObjectNotFound.class, () -> funerals.get(id));
	}
}
