/*
 * Runs the main window's person actions on rows of the PERSON result table and then checks both
 * the database and the table. Each test commits its persons, addresses and relationships and
 * registers their removal with the base class's cleanup. It then shows and selects the persons.
 * Before running an action, it registers with expect or expectMessage every dialog that action
 * will open. The base class's 50 ms poll answers those dialogs while the action waits in them. At
 * teardown the test fails if a dialog was not expected or an expected one never opened.
 */
package eelk.koguja.app.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgGroupAdd;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.dlg.DlgPersonGroup;
import eelk.koguja.app.view.VGroupAdd;
import eelk.koguja.app.view.VPersonGroup;
import eelk.koguja.app.view.VResult;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The person jobs started from the main window on the selected PERSON rows: merge (AEditMerge),
 * family (ACreateFamily), relatives (AFindRelatives), group memberships (DlgPersonGroup, SeqAddGroup).
 */
public class PersonActionsTest extends GuiTestBase {

	private DlgMain main;
	private VResult persons;

	/**
	 * JUnit runs the base class's openShell first, so the shell and the dialog polling already
	 * exist when the main window is made. The base teardown's forgetMainWindow clears DlgMain's
	 * instance field between tests.
	 */
	@BeforeEach
	public void openMainWindow() throws Exception {
		main = DlgMain.instance();
		main.create();
		persons = main.getVMain().getResultComposite().getResult(SearchMode.PERSON);
	}

	/**
	 * The commit keeps the person past the base teardown's rollback, so its deletion has to be
	 * registered. Cleanups run in reverse order, so records registered later, such as the person's
	 * address, are removed before the person.
	 */
	private DomPerson committedPerson(String firstName, String lastName, String birthDate, int sex) throws SQLException {
		DomPerson p = createPerson(firstName, lastName, birthDate, sex);
		commit();
		cleanup(() -> MPerson.instance().delete(p.getId()));
		return p;
	}

	/**
	 * Creates the address, makes it the person's one address through a one-element list, and
	 * commits. In mergeTwoPersons the cleanups are registered as a, b, address and therefore run
	 * as address, b, a.
	 */
	private DomAddress committedAddress(DomPerson p, String street) throws SQLException {
		DomAddress a = new DomAddress();
		a.setStreet(street);
		a.setCity("Viljandi");
		MAddress.instance().create(a);
		List<DomPersonAddress> l = new ArrayList<>();
		l.add(new DomPersonAddress(p.getId(), a));
		MPersonSwt.setPersonAddresses(p.getId(), l);
		commit();
		cleanup(() -> MAddress.instance().delete(a.getId()));
		return a;
	}

	/**
	 * Stores a relationship from p1 to p2 and commits it; no cleanup is registered for it. The
	 * tests pass type 1 from a child to a parent, and the family test expects type 2 between the
	 * spouses.
	 */
	private void relate(DomPerson p1, DomPerson p2, int type) throws SQLException {
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(p1.getId());
		r.setPerson2Id(p2.getId());
		r.setTypeId(type);
		MRelationship.instance().set(r);
		commit();
	}

	/** Shows the persons as the PERSON results and selects them all. */
	private void showAndSelect(DomPerson... shown) {
		List<PersonResult> rows = new ArrayList<>();
		for (DomPerson p : shown)
			rows.add(new PersonResult(p, null));
		persons.setResults(rows, VResult.ResultMode.ClearExisting);
		persons.getTblResult().selectAll();
	}

	/**
	 * A set, so the checks ignore row order and duplicates and only ask whether an id is present.
	 */
	private static Set<Integer> ids(List<Result> results) {
		Set<Integer> s = new HashSet<>();
		for (Result r : results)
			s.add(r.getId());
		return s;
	}

	@Test
	public void mergeTwoPersons() throws Exception {
		DomPerson a = committedPerson("Tiina", "Topelt", "1960-01-01", 1);
		DomPerson b = createPerson("Tiina", "Topelt", "1960-01-01", 1);
		b.setMaidenName("Vanaküla");
		MPerson.instance().modify(b);
		commit();
		// If the merge succeeds it removes b, so this cleanup then fails; the base teardown rolls
		// that failure back and moves on.
		cleanup(() -> MPerson.instance().delete(b.getId()));
		DomAddress address = committedAddress(b, "Lossi");
		showAndSelect(a, b);
		List<Result> selected = persons.getSelectedResults();
		// The kept and the merged person are read from the selection rather than assumed to be a
		// and b.
		int kept = selected.get(0).getId();
		int merged = selected.get(1).getId();

		// Registered before run, because the action stops in the modal confirmation and the poll
		// timer answers it while the action waits.
		expectMessage("Msg.PersonResult.MergeSelected", "Yes");
		new AEditMerge(main, "merge").run();

		assertFalse(MPerson.instance().exists(merged));
		assertFalse(ids(persons.getResults()).contains(merged));
		assertEquals("Vanaküla", MPerson.instance().get(kept).getMaidenName());
		assertEquals(address.getId(), MPerson.getPersonAddresses(kept).get(0).getAddressId().intValue());
	}

	@Test
	public void mergeNeedsTwoPersons() throws Exception {
		DomPerson a = committedPerson("Toomas", "Üksik", "1961-01-01", 0);
		showAndSelect(a);
		// With a single row selected, the action shows only the NonDualSel message, and the person
		// must remain.
		expectMessage("Msg.PersonResult.NonDualSel", "OK");
		new AEditMerge(main, "merge").run();
		assertTrue(MPerson.instance().exists(a.getId()));
	}

	@Test
	public void createFamilyAtFathersAddress() throws Exception {
		DomPerson father = committedPerson("Peeter", "Pere", "1960-02-02", 0);
		DomPerson mother = committedPerson("Piret", "Pere", "1962-03-03", 1);
		DomPerson child = committedPerson("Paul", "Pere", "1990-04-04", 0);
		DomAddress home = committedAddress(father, "Kodu");
		showAndSelect(father, mother, child);

		// The dialog is recognised by a label containing the father's address. Pressing its
		// ChangeAddress button should move the mother and the child to that address, as the last
		// assertions check.
		expect(s -> texts(s).contains(home.toString()),
				s -> press(s, Resources.getMsgString("PersonResult.CreateFamily.ChangeAddress")));
		new ACreateFamily(main, "family").run();

		assertEquals(2, MRelationship.instance().get(father.getId(), mother.getId()).getTypeId().intValue());
		assertEquals(1, MRelationship.instance().get(child.getId(), father.getId()).getTypeId().intValue());
		assertEquals(1, MRelationship.instance().get(child.getId(), mother.getId()).getTypeId().intValue());
		for (DomPerson p : new DomPerson[] { mother, child })
			assertEquals(home.getId(), MPerson.getPersonAddresses(p.getId()).get(0).getAddressId().intValue());
	}

	@Test
	public void findRelativesByLevel() throws Exception {
		DomPerson grandmother = committedPerson("Vanaema", "Sugu", "1930-01-01", 1);
		DomPerson mother = committedPerson("Ema", "Sugu", "1960-01-01", 1);
		DomPerson child = committedPerson("Laps", "Sugu", "1990-01-01", 0);
		// Builds the chain child → mother → grandmother, so the grandmother is one level beyond
		// what level 1 returns.
		relate(child, mother, 1);
		relate(mother, grandmother, 1);

		// With no rows, nothing is selected, and the action answers with the NonSingleSel message.
		persons.setResults(new ArrayList<PersonResult>(), VResult.ResultMode.ClearExisting);
		expectMessage("Msg.PersonResult.NonSingleSel", "OK");
		new AFindRelatives(main, "level 1", 1).run();

		showAndSelect(child);
		new AFindRelatives(main, "level 1", 1).run();
		Set<Integer> found = ids(persons.getResults());
		assertTrue(found.contains(child.getId()) && found.contains(mother.getId()));
		assertFalse(found.contains(grandmother.getId()));

		showAndSelect(child);
		new AFindRelatives(main, "level 2", 2).run();
		assertTrue(ids(persons.getResults()).contains(grandmother.getId()));
	}

	@Test
	public void newGroupAndMembership() throws Exception {
		DomPerson person = committedPerson("Mihkel", "Laulja", "1985-05-05", 0);
		String groupName = "Kammerkoor " + System.nanoTime();
		DlgPersonGroup dlg = new DlgPersonGroup(main, person.getId());
		// The inner expectation is registered inside the outer action, before the add-group button
		// opens DlgGroupAdd. That dialog runs its own event loop while the outer action is still
		// inside poll, and a later, already rescheduled poll tick answers it. The seen set keeps
		// the outer shell from being handled twice.
		expectDialog(DlgPersonGroup.class, s -> {
			expectDialog(DlgGroupAdd.class, g -> {
				VGroupAdd v = first(g, VGroupAdd.class);
				Combo type = v.getCmbGroupType();
				// select sends no Selection event, so the listener that reacts to the group type
				// is fired by hand.
				type.select(0);
				type.notifyListeners(SWT.Selection, new Event());
				v.getTxtGroupName().setText(groupName);
				press(g, Resources.getGenString("OK"));
			});
			press(s, Resources.getString("VPersonGroup.btnAddGroup"));
			VPersonGroup v = first(s, VPersonGroup.class);
			DomTableViewer<DomGroupMember> groups = get(v, "vwrGroups");
			for (TableItem item : first(v, Table.class).getItems())
				if (groupName.equals(((DomGroupMember) item.getData()).getGroupName()))
					groups.getCellModifier().modify(item, "is_member", true);
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Window.OK, dlg.open());

		DomGroupMember membership = null;
		for (DomGroupMember m : MGroupSwt.listMembership(person.getId(), congregation.getId()))
			if (groupName.equals(m.getGroupName()))
				membership = m;
		// The group id comes from the stored membership so the new group is deleted after the
		// test. This cleanup is registered last, so it runs before the person's.
		int groupId = membership.getGroupId();
		cleanup(() -> MGroupSwt.instance().delete(groupId));
		assertTrue(membership.isMember());
	}
}
