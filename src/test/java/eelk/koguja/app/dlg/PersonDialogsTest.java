/*
 * Tests relationship editing and congregation access to a person through their dialogs. Each
 * dialog is created, its view is preset, and its interaction is scripted by an expectDialog
 * handler queued before open(), which returns once the handler presses a button. The results are
 * then read back through MRelationship or MPerson. committedPerson creates and commits each test
 * person and registers it for deletion.
 */
package eelk.koguja.app.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.view.VPersonAccess;
import eelk.koguja.app.view.VPersonData;
import eelk.koguja.app.view.VRelationship;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Relationships (DlgRelationship, with the person picker SeqSelectPerson -> DlgSelectPerson) and
 * congregation access to a person (DlgPersonAccess -> VPersonAccess).
 */
public class PersonDialogsTest extends GuiTestBase {

	private DomPerson committedPerson(String firstName, String lastName, String birthDate, int sex) throws Exception {
		DomPerson p = createPerson(firstName, lastName, birthDate, sex);
		commit();
		cleanup(() -> MPerson.instance().delete(p.getId()));
		return p;
	}

	@Test
	public void relationshipIsSetAndEnded() throws Exception {
		DomPerson husband = committedPerson("Karl", "Seos", "1970-03-01", 0);
		DomPerson wife = committedPerson("Anna", "Seos", "1972-04-02", 1);

		// create() builds the view, so person1 can be set before open() runs the queued handler.
		DlgRelationship dlg = new DlgRelationship(shell);
		dlg.create();
		dlg.getView().setPerson1Id(husband.getId());
		expectDialog(DlgRelationship.class, s -> {
			VRelationship v = first(s, VRelationship.class);
			VPersonData second = get(v, "vwPerson2");
			// Typing the wife's names and pressing SelectF opens DlgSelectPerson, so its handler
			// is queued inside the outer handler before the button is pressed.
			GuiTestBase.<Text>get(second, "txtName").setText(wife.getLastName());
			GuiTestBase.<Text>get(second, "txtFirstName").setText("Anna");
			expectDialog(DlgSelectPerson.class, d -> {
				Table table = first(d, Table.class);
				// The search must return exactly one row, the wife, which is then selected.
				assertEquals(1, table.getItemCount());
				table.setSelection(0);
				// Table.setSelection sends no event, so the Selection event is fired by hand to
				// let the dialog take the row.
				table.notifyListeners(SWT.Selection, new Event());
				press(d, Resources.getGenString("OK"));
			});
			press(second, Resources.getGenString("SelectF"));
			assertEquals(wife.getId(), second.getObjectID().intValue());
			click(GuiTestBase.<Button>get(v, "rdbSpouse"));
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Window.OK, dlg.open());
		DomRelationship r = MRelationship.instance().get(husband.getId(), wife.getId());
		// 2 is the type the test expects after rdbSpouse is chosen.
		assertEquals(2, r.getTypeId().intValue());

		DlgRelationship end = new DlgRelationship(shell);
		end.create();
		end.getView().setPerson1Id(husband.getId());
		end.getView().setPerson2Id(wife.getId());
		// Pressing the end button must close the dialog with OK, and afterwards the pair has no
		// relationship.
		expectDialog(DlgRelationship.class, s -> press(s, Resources.getString("DlgRelationship.btnEndRelationship")));
		assertEquals(Window.OK, end.open());
		assertNull(MRelationship.instance().get(husband.getId(), wife.getId()));
	}

	@Test
	public void congregationGetsAccessToPerson() throws Exception {
		DomPerson person = committedPerson("Liisa", "Ligipääs", "1990-06-07", 1);
		DomCongregation other = new DomCongregation();
		// System.nanoTime() keeps the congregation name unique across runs.
		other.setName("Naaberkogudus " + System.nanoTime());
		int otherId = MCongregation.instance().create(other);
		commit();
		cleanup(() -> MCongregation.instance().delete(otherId));

		DlgPersonAccess dlg = new DlgPersonAccess(shell, person.getId());
		expectDialog(DlgPersonAccess.class, s -> {
			VPersonAccess v = first(s, VPersonAccess.class);
			DomTableViewer<DomCongregationPerson> viewer = get(v, "vwrCongregations");
			// Finds the row of the new congregation by the DomCongregationPerson stored as the
			// item's data, then sets write access through the cell modifier, as an edit in the
			// table would.
			for (TableItem item : first(v, Table.class).getItems()) {
				if (((DomCongregationPerson) item.getData()).getCongregationId() == otherId)
					viewer.getCellModifier().modify(item, DomCongregationPerson.P_WRITE_ACCESS, true);
			}
			press(s, Resources.getGenString("OK"));
		});
		assertEquals(Window.OK, dlg.open());

		DomCongregationPerson access = null;
		// Picks the person's link to the new congregation; if none matches, access stays null and
		// the first assertion throws NullPointerException.
		for (DomCongregationPerson cp : MPerson.listCongregationPersons(person.getId(), true))
			if (cp.getCongregationId() == otherId)
				access = cp;
		// After write access is granted, read access must also be set while admin access stays
		// off.
		assertTrue(access.isReadAccess());
		assertTrue(access.isWriteAccess());
		assertFalse(access.isAdminAccess());
	}
}
