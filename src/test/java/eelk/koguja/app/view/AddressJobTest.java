/*
 * Drives address handling through real widgets and sequences against the database. Each test
 * builds people and addresses with the DAO classes, commits them and registers their deletion with
 * cleanup. It then queues a handler with expectDialog for each dialog, in the order the dialogs
 * appear, before pressing the button or running the sequence that opens them. Results are checked
 * by reading the stored person addresses back through MPerson.getPersonAddresses, so the checks
 * rest on the database and not on the widgets.
 */
package eelk.koguja.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgAddressEdit;
import eelk.koguja.app.dlg.DlgRemoveAddress;
import eelk.koguja.app.dlg.DlgSelectAddress;
import eelk.koguja.app.dlg.DlgSetValidityPeriodAddress;
import eelk.koguja.app.dlg.DlgValidityAddress;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.seq.SeqModifyAddressValidity;
import eelk.koguja.app.seq.SeqNewAddress;
import eelk.koguja.app.seq.SeqRemoveAddress;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A person's addresses on the person card (VPersonEdit -> VAddressList -> address sequences and dialogs).
 */
public class AddressJobTest extends GuiTestBase {

	/**
	 * Set by setUpFamily and read by the tests that call it, both for assertions and for the
	 * cleanup lambdas.
	 */
	private DomPerson person;
	private DomPerson relative;

	/** The person, a relative living at an address of their own, both committed and removed afterwards. */
	private DomAddress setUpFamily(boolean personSharesAddress) throws SQLException {
		person = createPerson("Mari", "Aadress", "1980-05-01", 1);
		relative = createPerson("Jaan", "Aadress", "1950-01-01", 0);
		// One address row: the relative always gets it, and the person gets it too when
		// personSharesAddress is true.
		DomAddress address = address("Pärna", "3", "Elva");
		MPersonSwt.setPersonAddresses(relative.getId(), list(new DomPersonAddress(relative.getId(), address)));
		if (personSharesAddress)
			MPersonSwt.setPersonAddresses(person.getId(), list(new DomPersonAddress(person.getId(), address)));
		// Links the relative as person1 to the person as person2, which addressesOfPersonCard
		// relies on when it expects the relative's address in the selection dialog.
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(relative.getId());
		r.setPerson2Id(person.getId());
		r.setTypeId(1);
		MRelationship.instance().set(r);
		commit();
		// The two persons are deleted before the address they point to.
		cleanup(() -> {
			MPerson.instance().delete(person.getId());
			MPerson.instance().delete(relative.getId());
			MAddress.instance().delete(address.getId());
		});
		return address;
	}

	@Test
	public void addressesOfPersonCard() throws Exception {
		// The person starts with no address, so the address created below is entry 0 of the list.
		DomAddress relativesAddress = setUpFamily(false);
		// the congregation's address gives a new address its town
		DomAddress congAddress = address("Kiriku", "1", "Tartu");
		// Kept so the cleanup can put the congregation's own address back.
		Integer oldCongAddress = congregation.getAddressId();
		congregation.setAddressId(congAddress.getId());
		MCongregation.instance().modify(congregation);
		// Makes the person a member of this congregation, whose address gives the edit dialog the
		// "Tartu" it is expected to prefill.
		MPersonSwt.instance().setCongregation(person.getId(), congregation.getId());
		commit();
		cleanup(() -> {
			congregation.setAddressId(oldCongAddress);
			MCongregation.instance().modify(congregation);
			MAddress.instance().delete(congAddress.getId());
		});

		VPersonEdit card = new VPersonEdit(shell);
		card.setObjectID(person.getId());
		card.load(new NullProgressMonitor());
		card.refresh();
		VAddressList list = first(card, VAddressList.class);
		// Holds the new address id for the cleanup lambda registered right after it is known.
		List<Integer> created = new ArrayList<>();

		// a new address
		expectDialog(DlgAddressEdit.class, s -> {
			VAddressEdit v = first(s, VAddressEdit.class);
			assertEquals("Tartu", this.<Text>get(v, "txtCity").getText());
			this.<Text>get(v, "txtStreet").setText("Kase");
			this.<Text>get(v, "txtHouse").setText("5");
			press(s, Resources.getGenString("OK"));
		});
		press(list, Resources.getString("VAddressList.btnNew"));
		assertEquals(1, list.getAddressList().size());
		DomAddress newAddress = list.getAddressList().get(0).getAddress();
		created.add(newAddress.getId());
		cleanup(() -> MAddress.instance().delete(created.get(0)));
		// The expected text is street, house and city followed by a country the test never set.
		assertEquals("Kase 5 Tartu Eesti", newAddress.toString());

		// the relative's address
		expectDialog(DlgSelectAddress.class, s -> {
			// Row 0 is expected to be the relative's address; after OK the list holds 2 entries.
			select(first(s, Table.class), 0);
			press(s, Resources.getGenString("OK"));
		});
		press(list, Resources.getString("VAddressList.btnSelect"));
		assertEquals(2, list.getAddressList().size());

		// the validity of the new address (nobody else uses it: no question)
		select(list, newAddress);
		expectDialog(DlgSetValidityPeriodAddress.class, s -> {
			// The date is typed as day.month.year, so "01.02.2020" is stored as 2020-02-01, as
			// checked after saving.
			first(s, DatePickerCombo.class).setText("01.02.2020");
			press(s, Resources.getGenString("OK"));
		});
		press(list, Resources.getString("VAddressList.btnValidity"));

		// saved with the person card
		assertTrue(card.collect());
		assertTrue(card.save(new NullProgressMonitor()));
		List<DomPersonAddress> saved = MPerson.getPersonAddresses(person.getId());
		assertEquals(2, saved.size());
		DomPersonAddress kase = find(saved, newAddress.getId());
		assertEquals(Date.valueOf("2020-02-01"), kase.getValidFrom());
		// Only the start date was entered, so the end stays null.
		assertEquals(null, kase.getValidTo());
		assertTrue(find(saved, relativesAddress.getId()) != null);

		// the relative's address is removed from this person only
		select(list, relativesAddress);
		// OK with the dialog's default choice; the check below shows the relative still keeps its
		// one address.
		expectDialog(DlgRemoveAddress.class, s -> press(s, Resources.getGenString("OK")));
		press(list, Resources.getString("VAddressList.btnRemove"));
		assertTrue(card.collect());
		assertTrue(card.save(new NullProgressMonitor()));
		saved = MPerson.getPersonAddresses(person.getId());
		assertEquals(1, saved.size());
		assertEquals(newAddress.getId(), saved.get(0).getAddressId().intValue());
		assertEquals(1, MPerson.getPersonAddresses(relative.getId()).size());
	}

	@Test
	public void removingForEveryoneDeletesTheAddress() throws Exception {
		DomAddress shared = setUpFamily(true);
		SeqRemoveAddress seq = new SeqRemoveAddress(shell);
		seq.setAddress(shared);
		expectDialog(DlgRemoveAddress.class, s -> {
			// The dialog must show the address text; choosing rdbAll makes the sequence global,
			// which removes the address from both people.
			assertTrue(texts(s).contains(shared.toString()));
			press(s, Resources.getString("DlgRemoveAddress.rdbAll"));
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		assertTrue(seq.isGlobal());
		assertTrue(MPerson.getPersonAddresses(relative.getId()).isEmpty());
		assertTrue(MPerson.getPersonAddresses(person.getId()).isEmpty());
	}

	@Test
	public void validityForEveryoneIsSavedAtOnce() throws Exception {
		DomAddress shared = setUpFamily(true);
		SeqModifyAddressValidity seq = new SeqModifyAddressValidity(shell);
		seq.setAddress(shared);
		// First the scope question, answered for everyone, then the period dialog, queued in the
		// order the sequence opens them.
		expectDialog(DlgValidityAddress.class, s -> {
			press(s, Resources.getString("DlgValidityAddress.rdbAll"));
			press(s, Resources.getGenString("OK"));
		});
		expectDialog(DlgSetValidityPeriodAddress.class, s -> {
			DatePickerCombo[] dates = dates(s);
			dates[0].setText("01.03.2001");
			dates[1].setText("31.12.2010");
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		// Each person has only the shared address, so entry 0 is that address, and both must carry
		// the new period.
		for (DomPerson p : Arrays.asList(person, relative)) {
			DomPersonAddress a = MPerson.getPersonAddresses(p.getId()).get(0);
			assertEquals(Date.valueOf("2001-03-01"), a.getValidFrom());
			assertEquals(Date.valueOf("2010-12-31"), a.getValidTo());
		}
	}

	@Test
	public void periodMustNotEndBeforeItStarts() throws Exception {
		// This address is linked to nobody, so the scope question never comes and only the period
		// dialog is queued.
		DomAddress address = address("Vahtra", "7", "Võru");
		SeqModifyAddressValidity seq = new SeqModifyAddressValidity(shell);
		seq.setAddress(address);
		expectDialog(DlgSetValidityPeriodAddress.class, s -> {
			DatePickerCombo[] dates = dates(s);
			dates[0].setText("01.01.2011");
			dates[1].setText("31.12.2010");
			// The error message is queued before OK because pressing OK with an end date before
			// the start date raises it. The dialog then stays open, and Cancel ends the sequence
			// as SeqCancelled.
			expectMessage("Err.DlgSetValidityPeriodAddress.Period", "OK");
			press(s, Resources.getGenString("OK"));
			assertFalse(s.isDisposed());
			press(s, Resources.getGenString("Cancel"));
		});
		assertEquals(Sequence.SeqResult.SeqCancelled, Sequence.execSequence(seq));
	}

	@Test
	public void congregationAddressIsCommittedAtOnce() throws Exception {
		SeqNewAddress seq = new SeqNewAddress(shell);
		seq.setCongregationAddress(true);
		expectDialog(DlgAddressEdit.class, s -> {
			VAddressEdit v = first(s, VAddressEdit.class);
			this.<Text>get(v, "txtStreet").setText("Toomemägi");
			this.<Text>get(v, "txtCity").setText("Tartu");
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		// The id is read after the sequence completes, since the sequence is what stored the
		// address.
		int id = seq.getAddress().getId();
		cleanup(() -> MAddress.instance().delete(id));
		// After a rollback the address can still be read, which shows the sequence committed it
		// itself.
		Session.rollback();
		assertEquals("Toomemägi", MAddress.instance().get(id).getStreet());
	}

	/**
	 * Stores the address and returns the same object; callers read its id from it afterwards.
	 */
	private static DomAddress address(String street, String house, String city) throws SQLException {
		DomAddress a = new DomAddress();
		a.setStreet(street);
		a.setHouse(house);
		a.setCity(city);
		MAddress.instance().create(a);
		return a;
	}

	private static List<DomPersonAddress> list(DomPersonAddress a) {
		List<DomPersonAddress> l = new ArrayList<>();
		l.add(a);
		return l;
	}

	/**
	 * Returns null when no entry has the id; getAddressId is unboxed for the == comparison.
	 */
	private static DomPersonAddress find(List<DomPersonAddress> addresses, int addressId) {
		for (DomPersonAddress a : addresses)
			if (a.getAddressId() == addressId)
				return a;
		return null;
	}

	/** Selects the row of the address in the list as a click does. */
	private static void select(VAddressList list, DomAddress address) {
		// First finds the address's index in the list's model. It then picks the table row whose
		// item data is that same model object, compared by identity.
		int i = 0;
		for (DomPersonAddress a : list.getAddressList()) {
			if (a.getAddressId() == address.getId())
				break;
			i++;
		}
		Table table = first(list, Table.class);
		for (int row = 0; row < table.getItemCount(); row++)
			if (table.getItem(row).getData() == list.getAddressList().get(i))
				select(table, row);
	}

	private static void select(Table table, int row) {
		table.setSelection(row);
		// setSelection does not fire selection events, so the listeners are notified by hand, as a
		// click would do.
		table.notifyListeners(SWT.Selection, new Event());
	}

	private static DatePickerCombo[] dates(Composite c) {
		// Reads the period view's start and end combos by their field names; index 0 is the start
		// and index 1 is the end.
		DlgSetValidityPeriodAddress.VValidityPeriod v = first(c, DlgSetValidityPeriodAddress.VValidityPeriod.class);
		return new DatePickerCombo[] { get(v, "dpcValidFrom"), get(v, "dpcValidTo") };
	}
}
