/*
 * Exercises MWedding in two ways. The first is a church record with a document number,
 * participants, change history and search. The second is a wedding entered from a person's card,
 * with one spouse linked by id and the other given only by name and birth date. The first test
 * works on the record it created and ends by deleting it. The second finds the card wedding by
 * date and bride data, links the bride, and checks that the lookups change accordingly.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;

import java.sql.Date;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Wedding jobs: create with participants, get, modify (history), search, delete; the wedding entered
 * on a person's card, found and linked from the other spouse's card.
 */
public class WeddingDaoTest extends DbTestBase {

	/**
	 * Shared instance for the record jobs; the card-entry methods are static and are called on
	 * MWedding directly.
	 */
	private final MWedding weddings = MWedding.instance();

	@Test
	public void createGetModifySearchDelete() throws Exception {
		DomPerson bride = createPerson("Kati", "Pruut", "1995-06-06", 1);
		DomPerson groom = createPerson("Mati", "Peigmees", "1993-09-09", 0);
		DomPerson witness = createPerson("Toomas", "Tunnistaja", "1990-01-01", 0);
		DomWedding w = new DomWedding();
		// The next document number for this congregation is taken before create, so the stored
		// number can be compared after get.
		w.setDocNr(MWedding.getNextDocNr(congregation.getId()));
		w.setCongregationId(congregation.getId());
		w.setState(DomEvent.READY);
		w.setEventDate(Date.valueOf("2024-07-07"));
		w.setBrideId(bride.getId());
		w.setGroomId(groom.getId());
		w.setBrideMaritalStatus(0);
		w.setMarriageRegistered(true);
		w.setMarriageCertNo("A-123");
		int id = weddings.create(w);
		DomParticipant part = new DomParticipant();
		part.setPerson(witness);
		// Any role will do; the first listed one is used.
		part.setRoleId(MRole.listRoles().get(0).getId());
		weddings.setParticipants(id, Collections.singletonList(part));

		// The wedding was saved with spouse ids only, so the names read back below show that get
		// fills them in from the linked persons.
		DomWedding got = weddings.get(id);
		assertEquals(w.getDocNr(), got.getDocNr());
		assertEquals(bride.getLastName(), got.getBrideLastName());
		assertEquals(groom.getFirstName(), got.getGroomFirstName());
		assertEquals("A-123", got.getMarriageCertNo());
		assertEquals(witness.getId(), weddings.getParticipants(id).get(0).getPersonId());

		got.setState(DomEvent.COMPLETED);
		got.setMarriageCertNo("A-124");
		got.setModifiedComment("tunnistuse nr");
		weddings.modify(got);
		assertEquals("A-124", weddings.get(id).getMarriageCertNo());
		// One modify gives one history row. It holds the state before the change (READY) together
		// with the comment given for the change.
		List<DomWeddingHistory> history = weddings.getWeddingHistory(id);
		assertEquals(1, history.size());
		assertEquals(DomEvent.READY, history.get(0).getState().intValue());
		assertEquals("tunnistuse nr", history.get(0).getModifiedComment());

		WeddingExpression e = new WeddingExpression();
		e.brideLastName.setValue(bride.getLastName());
		e.groomFirstName.setValue(groom.getFirstName());
		List<WeddingResult> found = weddings.search(e);
		// Both name criteria match this wedding alone.
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		e.participantLastName.setValue("Keegi-teine");
		// A participant name that no participant has empties the result, so criteria narrow the
		// search together rather than act as alternatives.
		assertTrue(weddings.search(e).isEmpty());

		weddings.delete(id);
		// After delete, get throws ObjectNotFound rather than returning null.
		assertThrows(ObjectNotFound.class, () -> weddings.get(id));
	}

	@Test
	public void personCardWeddingIsFoundAndLinkedFromSpouse() throws Exception {
		DomPerson groom = createPerson("Rein", "Abikaasa", "1960-10-10", 0);
		DomPerson bride = createPerson("Reet", "Abikaasa", "1962-12-12", 1);
		DomWedding w = new DomWedding();
		w.setState(DomEvent.COMPLETED);
		// No congregation id is set: the place is given only as a name, and the bride only by name
		// and birth date.
		w.setCongregationName("Teadmata");
		w.setEventDate(Date.valueOf("1985-06-21"));
		w.setGroomId(groom.getId());
		w.setBrideFirstName(bride.getFirstName());
		w.setBrideLastName(bride.getLastName());
		w.setBrideBirthdate(bride.getBirthDate());
		// createForPerson stores the new id back on w, which the assertions below read.
		MWedding.createForPerson(w);
		assertEquals(w.getId(), MWedding.getWeddingForPerson(groom.getId()).getId());

		// The lookup by wedding date and bride data finds the wedding whose bride is not yet
		// linked; a card entry has no document number.
		DomWedding found = MWedding.getWeddingForPerson(Date.valueOf("1985-06-21"), bride);
		assertEquals(w.getId(), found.getId());
		assertNull(found.getDocNr());
		found.setBrideId(bride.getId());
		MWedding.modifyForPerson(found);
		assertEquals(w.getId(), MWedding.getWeddingForPerson(bride.getId()).getId());
		// Once the bride is linked by id, the date-and-data lookup no longer returns the wedding,
		// so it only finds weddings still unlinked to that person.
		assertNull(MWedding.getWeddingForPerson(Date.valueOf("1985-06-21"), bride));
	}
}
