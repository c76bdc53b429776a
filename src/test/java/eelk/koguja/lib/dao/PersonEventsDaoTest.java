/*
 * Checks the person card's event list and congregation history against the database: each test
 * builds new persons and records through the DAO singletons under the base class's congregation,
 * then reads them back through MPerson's static list methods. Because the persons are created
 * inside the test, the assertions can count rows exactly.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.DomWedding;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A person card's events (v_all_events) and joining and leaving history (v_all_person_history).
 */
public class PersonEventsDaoTest extends DbTestBase {

	@Test
	public void personsEventsOfEveryKind() throws Exception {
		DomPerson p = createPerson("Vello", "Elukaar", "1940-01-01", 0);
		DomPerson wife = createPerson("Vilma", "Elukaar", "1942-02-02", 1);
		DomBaptism b = new DomBaptism();
		b.setCongregationId(congregation.getId());
		// Only the baptism is given an explicit state, so the later state check refers to this
		// record alone.
		b.setState(DomEvent.COMPLETED);
		b.setEventDate(Date.valueOf("1940-03-01"));
		b.setPersonId(p.getId());
		MBaptism.instance().create(b);
		DomWedding w = new DomWedding();
		w.setCongregationId(congregation.getId());
		w.setEventDate(Date.valueOf("1965-06-06"));
		// The wife is linked only as bride, so the wedding is the one event the two persons share.
		w.setBrideId(wife.getId());
		w.setGroomId(p.getId());
		MWedding.instance().create(w);
		DomFuneral f = new DomFuneral();
		f.setCongregationId(congregation.getId());
		f.setEventDate(Date.valueOf("2020-10-10"));
		f.setPersonId(p.getId());
		MFuneral.instance().create(f);

		List<DomShortEvent> events = MPerson.listEvents(p.getId());
		// Types are sorted before comparing, so the order in which listEvents returns rows does
		// not matter. The expected list must itself follow the sort order of the type constants.
		assertEquals(List.of(DomEvent.BAPTISM, DomEvent.FUNERAL, DomEvent.WEDDING),
				events.stream().map(DomShortEvent::getType).sorted().collect(Collectors.toList()));
		// The state comes back boxed, hence intValue.
		assertEquals(DomEvent.COMPLETED, events.stream().filter(e -> e.getType() == DomEvent.BAPTISM)
				.findFirst().get().getState().intValue());
		List<DomShortEvent> wifes = MPerson.listEvents(wife.getId());
		// Exactly one row for the wife: the wedding is reached through her bride link, and none of
		// the husband's baptism or funeral appears on her card.
		assertEquals(1, wifes.size());
		assertEquals(w.getId(), wifes.get(0).getId());
	}

	@Test
	public void joiningAndLeavingCongregations() throws Exception {
		DomPerson p = createPerson("Kolija", "Kogudusest", "1970-01-01", 0);
		DomCongregation other = new DomCongregation();
		// The nanoTime suffix keeps the congregation name unique across runs against the same
		// database.
		other.setName("Uus kodukogudus " + System.nanoTime());
		other.setId(MCongregation.instance().create(other));
		// Two moves are expected to give three history rows: joining the first congregation,
		// leaving it, and joining the second one.
		MPerson.instance().setCongregation(p.getId(), congregation.getId());
		MPerson.instance().setCongregation(p.getId(), other.getId());

		List<DomPersonEventHistory> history = MPerson.listEventHistory(p.getId());
		assertEquals(3, history.size());
		assertTrue(history.stream().allMatch(h -> h.getEventType() == DomPersonEventHistory.CONGREGATION_EVENT));
		// History rows are matched by congregation name rather than id, since the name is what the
		// history row carries.
		assertTrue(history.stream().anyMatch(h -> h.getTimeType() == DomPersonEventHistory.TERMINATE
				&& h.getTargetName().equals(congregation.getName())));
		assertTrue(history.stream().anyMatch(h -> h.getTimeType() == DomPersonEventHistory.INITALIZE
				&& h.getTargetName().equals(other.getName())));
	}
}
