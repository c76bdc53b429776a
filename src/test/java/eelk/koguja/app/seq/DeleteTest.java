/*
 * Runs the delete sequences on hand-built result rows: a Yes removes the records, a No leaves
 * them, and a read-only login is refused. Fixtures are committed before each sequence runs. The
 * helper delete sets the chosen rows on a sequence and executes it, event fills the fields that
 * every event here shares, and person creates a committed member with a cleanup. A deleted record
 * is recognised by the DAO's get throwing ObjectNotFound. The read-only test logs the test user
 * back in and reselects the congregation before its final check.
 */
package eelk.koguja.app.seq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.search.ConfirmationResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.WeddingResult;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SeqDelete* sequences delete the selected rows after the user confirms, and refuse a user
 * who may only read.
 */
public class DeleteTest extends GuiTestBase {

	/** Two selected persons are deleted. */
	@Test
	public void deletePersons() throws Exception {
		DomPerson p1 = person("Aadu");
		DomPerson p2 = person("Beata");

		// Msg.Delete.Person is answered Yes for the two selected rows.
		expectMessage("Msg.Delete.Person", "Yes");
		assertEquals(Sequence.SeqResult.SeqCompleted, delete(new SeqDeletePerson(shell),
				new PersonResult(p1, null), new PersonResult(p2, null)));
		assertThrows(ObjectNotFound.class, () -> MPerson.instance().get(p1.getId()));
		assertThrows(ObjectNotFound.class, () -> MPerson.instance().get(p2.getId()));
	}

	/** A baptism, a confirmation, a wedding and a funeral are deleted; a No keeps the record. */
	@Test
	public void deleteEvents() throws Exception {
		DomPerson person = person("Cecilia");
		DomBaptism baptism = new DomBaptism();
		baptism.setPersonId(person.getId());
		// event fills state, congregation and date before create, so the four records share them.
		MBaptism.instance().create(event(baptism));
		DomConfirmation confirmation = new DomConfirmation();
		confirmation.setPersonId(person.getId());
		MConfirmation.instance().create(event(confirmation));
		DomWedding wedding = new DomWedding();
		wedding.setBrideId(person.getId());
		wedding.setMarriageRegistered(false);
		wedding.setMarriageConvetionVerified(false);
		MWedding.instance().create(event(wedding));
		DomFuneral funeral = new DomFuneral();
		funeral.setPersonId(person.getId());
		funeral.setDeathDate(Date.valueOf("2024-01-01"));
		funeral.setDeathPlace("Tartu");
		funeral.setDeathCertNo("1");
		funeral.setBurialPermission(false);
		funeral.setIsReburial(false);
		MFuneral.instance().create(event(funeral));
		// Committed so the sequences' deletes act on stored rows.
		Session.connection().commit();

		expectMessage("Msg.Delete.Baptism", "No");
		// Answering No ends the sequence with SeqCancelled.
		assertEquals(Sequence.SeqResult.SeqCancelled, delete(new SeqDeleteBaptism(shell), new BaptismResult(baptism)));
		// get would throw ObjectNotFound had the baptism been deleted, so its returning shows the
		// record was kept.
		MBaptism.instance().get(baptism.getId());

		expectMessage("Msg.Delete.Baptism", "Yes");
		delete(new SeqDeleteBaptism(shell), new BaptismResult(baptism));
		expectMessage("Msg.Delete.Confirmation", "Yes");
		delete(new SeqDeleteConfirmation(shell), new ConfirmationResult(confirmation));
		expectMessage("Msg.Delete.Wedding", "Yes");
		delete(new SeqDeleteWedding(shell), new WeddingResult(wedding));
		expectMessage("Msg.Delete.Funeral", "Yes");
		delete(new SeqDeleteFuneral(shell), new FuneralResult(funeral));

		assertThrows(ObjectNotFound.class, () -> MBaptism.instance().get(baptism.getId()));
		assertThrows(ObjectNotFound.class, () -> MConfirmation.instance().get(confirmation.getId()));
		assertThrows(ObjectNotFound.class, () -> MWedding.instance().get(wedding.getId()));
		assertThrows(ObjectNotFound.class, () -> MFuneral.instance().get(funeral.getId()));
	}

	/** A donation is deleted. */
	@Test
	public void deleteDonation() throws Exception {
		DomDonation donation = new DomDonation();
		donation.setCongregationId(congregation.getId());
		// The donation is created directly here, with no person and no donation type.
		donation.setDonationFrom(2);
		donation.setDonationDate(Date.valueOf("2024-02-02"));
		donation.setAmount(new BigDecimal("10"));
		donation.setIsApproxAmount(false);
		donation.setIsTaxReturned(false);
		MDonation.instance().create(donation);
		Session.connection().commit();

		expectMessage("Msg.Delete.Donation", "Yes");
		assertEquals(Sequence.SeqResult.SeqCompleted,
				delete(new SeqDeleteDonation(shell), new DonationResult(donation, null, null)));
		assertThrows(ObjectNotFound.class, () -> MDonation.instance().get(donation.getId()));
	}

	/** A user with read access only may not delete: the sequence fails before asking and the person stays. */
	@Test
	public void readOnlyUserMayNotDelete() throws Exception {
		DomPerson person = person("Daisy");
		// createLogin(0, ...) makes the read-only user this test needs, bound to the test
		// congregation.
		String reader = createLogin(0, congregation.getId());
		login(reader, reader);

		expectMessage("Err.NoDeleteAccess.Person", "OK");
		// The access check fails the sequence with SeqFailed and shows Err.NoDeleteAccess.Person
		// instead of the delete question.
		assertEquals(Sequence.SeqResult.SeqFailed, delete(new SeqDeletePerson(shell), new PersonResult(person, null)));

		// The test user and congregation are restored so the final check and the cleanup run as
		// the test user.
		login(USER, PASSWORD);
		Session.current().setCongregation(congregation);
		assertEquals(person.getId(), MPerson.instance().get(person.getId()).getId());
	}

	/**
	 * Hands the rows to the sequence as its selection, runs it and returns the sequence's result.
	 */
	private static Sequence.SeqResult delete(SeqDelete seq, Result... rows) {
		seq.setObjects(List.of(rows));
		return Sequence.execSequence(seq);
	}

	/**
	 * Sets state 2, the session's congregation and 2024-03-03 on any event and returns it, so it
	 * can be passed straight to create.
	 */
	private static <E extends eelk.koguja.lib.model.DomEvent> E event(E event) {
		event.setState(2);
		event.setCongregationId(Session.congregation().getId());
		event.setEventDate(Date.valueOf("2024-03-03"));
		return event;
	}

	/**
	 * Creates a person named Lepp born 1950-05-05 and makes it a member of the test congregation.
	 * It then commits, registers the deletion and returns the same object without rereading it.
	 */
	private DomPerson person(String firstName) throws Exception {
		DomPerson person = createPerson(firstName, "Lepp", "1950-05-05", 1);
		MPerson.instance().setCongregation(person.getId(), congregation.getId());
		Session.connection().commit();
		cleanup(() -> MPerson.instance().delete(person.getId()));
		return person;
	}
}
