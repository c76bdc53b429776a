/*
 * Drives DlgDonationEdit against the database for the three donor kinds and reads each saved
 * donation back through MDonation to check what was stored. Before each test, typeAndMethod
 * creates a fresh donation type and payment method, and fill selects them in the dialog's combo
 * viewers before typing the amount. Later changes go through SeqModifyDonation, which opens the
 * edit dialog and then DlgComment for the note. Both are answered by handlers queued with
 * expectDialog, so those handlers must be queued before execSequence is called. Every record a
 * test creates is registered with cleanup for deletion.
 */
package eelk.koguja.app.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.seq.SeqModifyDonation;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VDonationEdit;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;

import java.math.BigDecimal;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Donations from a person, a group or an anonymous donor, made and changed in DlgDonationEdit.
 */
public class DonationEditTest extends GuiTestBase {

	/**
	 * Created anew before each test, and fill selects it by id, so every test relies on
	 * typeAndMethod having run first.
	 */
	private DomDonationType type;
	private DomDonationMethod method;

	/**
	 * System.nanoTime() is appended to the names so that repeated runs never reuse an existing
	 * name, and commit runs before any dialog is opened.
	 */
	@BeforeEach
	public void typeAndMethod() throws Exception {
		type = new DomDonationType();
		type.setName("Kirikumaks " + System.nanoTime());
		type.setIsMbsDonation(false);
		type.setId(MDonationType.instance().create(type));
		method = new DomDonationMethod();
		method.setName("Sularaha " + System.nanoTime());
		// The method belongs to the test congregation taken from GuiTestBase.
		method.setCongregationId(congregation.getId());
		method.setId(MDonationMethod.instance().create(method));
		commit();
		cleanup(() -> MDonationType.instance().delete(type.getId()));
		cleanup(() -> MDonationMethod.instance().delete(method.getId()));
	}

	/** A person's donation, then its amount changed through the preview's Edit with a note. */
	@Test
	public void personDonation() throws Exception {
		DomPerson donor = createPerson("Urmas", "Ots", "1966-06-06", 0);
		MPerson.instance().setCongregation(donor.getId(), congregation.getId());
		commit();
		cleanup(() -> MPerson.instance().delete(donor.getId()));

		// create() builds the view first, so the donor can be set on it before open() shows the
		// dialog.
		DlgDonationEdit dlg = own(new DlgDonationEdit(shell));
		dlg.create();
		dlg.getView().setDonatingPersonId(donor.getId());
		dlg.open();
		fill(dlg.getView(), "25.50");
		dlg.okPressed();

		// After OK the view holds the saved donation, so its id is read from there and registered
		// for cleanup before the assertions run.
		int id = dlg.getView().getDonation().getId();
		cleanup(() -> MDonation.instance().delete(id));
		DomDonation saved = MDonation.instance().get(id);
		assertEquals(donor.getId(), saved.getPersonId());
		// 0 is the donation-from value expected for a person donor; groupAndAnonymousDonations
		// expects 1 for a group and 2 for an anonymous donor.
		assertEquals(Integer.valueOf(0), saved.getDonationFrom());
		assertEquals(new BigDecimal("25.50"), saved.getAmount());

		// A one-element array lets the lambda hand back the document number that the edit dialog
		// shows, which is checked after the sequence has run.
		String[] shownDocNr = new String[1];
		// Handlers are queued in the order the sequence opens its dialogs: first the edit dialog,
		// then DlgComment for the note.
		expectDialog(DlgDonationEdit.class, s -> {
			DlgDonationEdit d = (DlgDonationEdit) s.getData();
			shownDocNr[0] = GuiTestBase.<Text>get(d.getView(), "txtDocNr").getText();
			GuiTestBase.<Text>get(d.getView(), "txtAmount").setText("30");
			d.okPressed();
		});
		expectDialog(DlgComment.class, s -> {
			first(s, Text.class).setText("summa parandatud");
			press(s, Resources.getGenString("OK"));
		});
		SeqModifyDonation seq = new SeqModifyDonation(shell);
		seq.setObjectId(id);
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		saved = MDonation.instance().get(id);
		// compareTo is used instead of equals because the stored amount can carry another scale
		// than "30", such as 30.00, which BigDecimal.equals would treat as different.
		assertEquals(0, new BigDecimal("30").compareTo(saved.getAmount()));
		assertEquals("summa parandatud", saved.getModifiedComment());
		assertEquals(saved.getDocNr(), shownDocNr[0], "the dialog shows the donation's own number");

		// made anonymous, the donation no longer names the person
		expectDialog(DlgDonationEdit.class, s -> {
			DlgDonationEdit d = (DlgDonationEdit) s.getData();
			click(GuiTestBase.<Button>get(d.getView(), "rdbAnonymous"));
			d.okPressed();
		});
		expectDialog(DlgComment.class, s -> {
			first(s, Text.class).setText("annetaja soovis jääda anonüümseks");
			press(s, Resources.getGenString("OK"));
		});
		seq = new SeqModifyDonation(shell);
		seq.setObjectId(id);
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		saved = MDonation.instance().get(id);
		assertEquals(Integer.valueOf(2), saved.getDonationFrom());
		assertNull(saved.getPersonId());
	}

	/** A group's donation (a group not in the register) and an anonymous donation. */
	@Test
	public void groupAndAnonymousDonations() throws Exception {
		// No donor is preset and create() is not called, because the donor kind is picked with the
		// radio buttons after open().
		DlgDonationEdit dlg = own(new DlgDonationEdit(shell));
		dlg.open();
		click(GuiTestBase.<Button>get(dlg.getView(), "rdbGroup"));
		GuiTestBase.<Text>get(dlg.getView(), "txtOtherGroup").setText("Noorteringi laulupidu");
		fill(dlg.getView(), "100");
		dlg.okPressed();
		DomDonation group = MDonation.instance().get(dlg.getView().getDonation().getId());
		cleanup(() -> MDonation.instance().delete(group.getId()));
		assertEquals(Integer.valueOf(1), group.getDonationFrom());
		assertEquals("Noorteringi laulupidu", group.getGroupName());

		dlg = own(new DlgDonationEdit(shell));
		dlg.open();
		click(GuiTestBase.<Button>get(dlg.getView(), "rdbAnonymous"));
		fill(dlg.getView(), "5");
		dlg.okPressed();
		DomDonation anonymous = MDonation.instance().get(dlg.getView().getDonation().getId());
		cleanup(() -> MDonation.instance().delete(anonymous.getId()));
		assertEquals(Integer.valueOf(2), anonymous.getDonationFrom());
		assertNull(anonymous.getPersonId());
	}

	/**
	 * Selects the setup's type and method by id and types the amount as text; for example "25.50"
	 * is expected back as BigDecimal 25.50 in personDonation.
	 */
	private void fill(VDonationEdit view, String amount) {
		GuiTestBase.<DomComboViewer<DomDonationType>>get(view, "vwrTypes").setSelectedObject(type.getId());
		GuiTestBase.<DomComboViewer<DomDonationMethod>>get(view, "vwrPaymentMethods").setSelectedObject(method.getId());
		GuiTestBase.<Text>get(view, "txtAmount").setText(amount);
	}
}
