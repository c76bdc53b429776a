/*
 * Runs baptism records through MBaptism against the database. The tests create a record from
 * newBaptism, whose document number comes from getNextDocNr. They set its participants and
 * godparents, read it back, modify it, search for it and delete it. Other tests check the
 * numbering per congregation and year, and a read-only login that may read a baptism but not
 * change or delete it.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Baptism jobs: create with participants and godparents, get, modify (history), search, delete;
 * document numbers; a reader who may not modify.
 */
public class BaptismDaoTest extends DbTestBase {

	/**
	 * Shared by all tests and used through the instance returned by MBaptism.instance().
	 */
	private final MBaptism baptisms = MBaptism.instance();

	@Test
	public void createGetModifySearchDelete() throws Exception {
		DomPerson child = createPerson("Mari", "Ristitav", "2024-01-15", 1);
		DomPerson godparent = createPerson("Jaan", "Vader", "1980-03-03", 0);
		DomPerson reader = createPerson("Peeter", "Lugeja", "1960-01-01", 0);
		DomBaptism b = newBaptism(child);
		// Taken before create so the stored number can be compared with the one issued.
		String docNr = b.getDocNr();
		int id = baptisms.create(b);
		baptisms.setParticipants(id, Collections.singletonList(participant(reader)));
		baptisms.setGodParents(id, Collections.singletonList(godparent));

		DomBaptism got = baptisms.get(id);
		assertEquals(docNr, got.getDocNr());
		assertEquals(child.getLastName(), got.getPersonLastName());
		assertEquals(congregation.getName(), got.getCongregationName());
		assertEquals(Time.valueOf("12:00:00"), got.getEventStart());
		assertEquals(reader.getId(), baptisms.getParticipants(id).get(0).getPersonId());
		assertEquals(godparent.getId(), baptisms.getGodParents(id).get(0).getId());

		// Modifying the state writes one history row. That row holds the state before the change
		// (REGISTERED) along with the modified comment.
		got.setState(DomEvent.COMPLETED);
		got.setModifiedComment("ristitud");
		baptisms.modify(got);
		assertEquals(DomEvent.COMPLETED, baptisms.get(id).getState().intValue());
		List<DomBaptismHistory> history = baptisms.getBaptismHistory(id);
		assertEquals(1, history.size());
		assertEquals(id, history.get(0).getBaptismId());
		assertEquals(DomEvent.REGISTERED, history.get(0).getState().intValue());
		assertEquals("ristitud", history.get(0).getModifiedComment());

		BaptismExpression e = new BaptismExpression();
		e.lastName.setValue(child.getLastName());
		e.participantLastName.setValue(reader.getLastName());
		List<BaptismResult> found = baptisms.search(e);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		// Excluding the COMPLETED state drops the only match, now completed.
		e.stateExcept.setValue(DomEvent.COMPLETED);
		assertTrue(baptisms.search(e).isEmpty());

		// An empty list clears the godparents.
		baptisms.setGodParents(id, Collections.<DomPerson>emptyList());
		assertTrue(baptisms.getGodParents(id).isEmpty());
		baptisms.delete(id);
		assertThrows(ObjectNotFound.class, () -> baptisms.get(id));
	}

	@Test
	public void documentNumbersCountUpPerCongregationAndYear() throws Exception {
		String year = String.valueOf(LocalDate.now().getYear());
		String first = MBaptism.getNextDocNr(congregation.getId());
		// Numbers are the year, a hyphen and a counter; the message shows the bad number if the
		// assertion fails.
		assertTrue(first.startsWith(year + "-"), first);
		int id = baptisms.create(newBaptism(createPerson("Tiit", "Number", "2023-02-02", 0)));
		// Creating the baptism stores exactly the number that getNextDocNr offered.
		assertEquals(first, baptisms.get(id).getDocNr());
		// Skips the year and the hyphen: if the counter part is 7, the next number must end in -8.
		int n = Integer.parseInt(first.substring(year.length() + 1));
		assertEquals(year + "-" + (n + 1), MBaptism.getNextDocNr(congregation.getId()));

		DomCongregation other = new DomCongregation();
		other.setName("Numbrite kogudus " + System.nanoTime());
		other.setId(MCongregation.instance().create(other));
		// A new congregation starts its own count at 1.
		assertEquals(year + "-1", MBaptism.getNextDocNr(other.getId()));
	}

	@Test
	public void readerSeesBaptismButIsRefusedModify() throws Exception {
		int id = baptisms.create(newBaptism(createPerson("Kaarel", "Lugemiseks", "2022-03-03", 0)));
		// Committed so the read-only login sees the baptism.
		Session.connection().commit();
		String login = createLogin(0, congregation.getId());

		login(login, login);
		DomBaptism b = baptisms.get(id);
		assertTrue(check("check_user_baptism", IDbUtil.Permission.Read, id));
		assertFalse(check("check_user_baptism", IDbUtil.Permission.Write, id));
		b.setComment("muudetud");
		b.setModifiedComment("katse");
		assertThrows(SQLException.class, () -> baptisms.modify(b));
		Session.rollback();
		assertThrows(SQLException.class, () -> baptisms.delete(id));
		Session.rollback();

		// The baptism was committed, so the test user deletes it and commits to leave no row
		// behind.
		login(USER, PASSWORD);
		baptisms.delete(id);
		Session.connection().commit();
	}

	private DomBaptism newBaptism(DomPerson person) throws SQLException {
		DomBaptism b = new DomBaptism();
		// Takes the congregation's next number, so every call advances the count once the baptism
		// is created.
		b.setDocNr(MBaptism.getNextDocNr(congregation.getId()));
		b.setCongregationId(congregation.getId());
		b.setCongregationName(congregation.getName());
		b.setState(DomEvent.REGISTERED);
		b.setApplicationDate(Date.valueOf("2024-02-01"));
		b.setEventDate(Date.valueOf("2024-03-03"));
		b.setEventStart(Time.valueOf("12:00:00"));
		b.setScripturalPassage("Mt 28:19");
		b.setPersonId(person.getId());
		b.setIsGodFather(false);
		return b;
	}

	private static DomParticipant participant(DomPerson person) throws SQLException {
		DomParticipant part = new DomParticipant();
		part.setPerson(person);
		// Uses the first role from listRoles, so at least one role must exist.
		part.setRoleId(MRole.listRoles().get(0).getId());
		return part;
	}
}
