/*
 * Exercises the church-event dialogs for baptisms, confirmations, weddings and funerals. Each test
 * presets persons on the view, fills dates and fields through named widgets, presses OK and reads
 * the record back through its DAO. The modify helper drives the matching SeqModify sequence: it
 * queues the handlers for the edit dialog and the note dialog with expectDialog, runs the
 * sequence, and checks that the listener registered in the static block recorded the record as
 * modified. That shared modified list is static, so modify clears it before each run. Other tests
 * cover the validation messages, a read-only login that SeqNewConfirmation refuses, and File / New
 * / Wedding, which uses the persons selected in the main window.
 */
package eelk.koguja.app.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.action.ANewWedding;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.gui.FuzzyDatePickerCombo;
import eelk.koguja.app.seq.SeqModify;
import eelk.koguja.app.seq.SeqModifyBaptism;
import eelk.koguja.app.seq.SeqModifyConfirmation;
import eelk.koguja.app.seq.SeqModifyFuneral;
import eelk.koguja.app.seq.SeqModifyWedding;
import eelk.koguja.app.seq.SeqNewConfirmation;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VEdit;
import eelk.koguja.app.view.VMain;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.app.view.VPersonData;
import eelk.koguja.app.view.VResult;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.events.IBusinessObjectListener;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Baptisms, confirmations, weddings and funerals made in their dialogs and changed through the
 * preview's Edit (SeqModify*), which asks for the note and tells the open previews.
 */
public class EventEditTest extends GuiTestBase {

	/** The records the SeqModify* sequences reported as modified. */
	private static final List<BusinessObject> modified = new ArrayList<>();

	static {
		// Registered once, when the class loads, and never removed here, so it hears modifications
		// from every test; only businessObjectModified records anything.
		BusinessObjectEventFactory.addListener(new IBusinessObjectListener() {
			@Override
			public void businessObjectCreated(BusinessObject object, Object... data) {
			}

			@Override
			public void businessObjectModified(BusinessObject object) {
				modified.add(object);
			}

			@Override
			public void businessObjectDeleted(BusinessObject object) {
			}
		});
	}

	/** A baptism with a godparent, who becomes the child's godparent relative; then edited. */
	@Test
	public void baptismWithGodparent() throws Exception {
		// person() also links each person to the test congregation, commits, and returns the
		// stored record.
		DomPerson child = person("Kaarel", 0, "2020-01-10");
		DomPerson godparent = person("Tiina", 1, "1990-02-02");

		// create() comes before setBaptizedPersonId so that the view exists before open().
		DlgBaptismEdit dlg = own(new DlgBaptismEdit(shell));
		dlg.create();
		dlg.getView().setBaptizedPersonId(child.getId());
		dlg.open();
		eventDate(dlg.getView(), "05.07.2020");
		addPerson(get(dlg.getView(), "vwGodParent"), godparent);
		// VBaptismEdit asks for the note whenever godparents were managed, also for a new baptism
		expectDialog(DlgComment.class, s -> press(s, Resources.getGenString("OK")));
		dlg.okPressed();

		// The baptism is looked up through the child, because the dialog's id is not read here.
		DomBaptism baptism = MBaptism.getBaptismForPerson(child.getId());
		cleanup(() -> MBaptism.instance().delete(baptism.getId()));
		assertEquals(Date.valueOf("2020-07-05"), baptism.getEventDate());
		assertEquals(List.of(godparent), MBaptism.instance().getGodParents(baptism.getId()));
		// The child's relationships must include one of type 4 whose person1 is the godparent;
		// this is the godparent relation the test expects.
		assertTrue(MRelationship.listMyRelationships(child.getId()).stream().anyMatch(
				r -> r.getTypeId() == 4 && godparent.getId() == r.getPerson1Id()));

		// The change ticks chkIsGodFather. The saved flag, the note and a non-empty history then
		// show that the edit was stored as a modification.
		modify(new SeqModifyBaptism(shell), baptism.getId(), DlgBaptismEdit.class,
				d -> click(get(d.getView(), "chkIsGodFather")), "ristiisaks");
		DomBaptism saved = MBaptism.instance().get(baptism.getId());
		assertTrue(saved.isGodFather());
		assertEquals("ristiisaks", saved.getModifiedComment());
		assertFalse(MBaptism.instance().getBaptismHistory(baptism.getId()).isEmpty());
	}

	/** A confirmation with its mark and a participant; then the mark is changed. */
	@Test
	public void confirmation() throws Exception {
		DomPerson confirmed = person("Rasmus", 0, "2008-03-03");
		DomPerson helper = person("Ene", 1, "1960-06-06");

		DlgConfirmationEdit dlg = own(new DlgConfirmationEdit(shell));
		dlg.create();
		dlg.getView().setConfirmedPersonId(confirmed.getId());
		dlg.open();
		eventDate(dlg.getView(), "24.05.2024");
		GuiTestBase.<Text>get(dlg.getView(), "txtMark").setText("5");
		// The participant picker sits inside the common event part, which is why two nested get
		// calls are needed.
		VPersonData participant = get(get(dlg.getView(), "vwEventCommon"), "vwParticipant");
		// Adding the confirmed person, removing it and then adding the helper must leave only the
		// helper, so participant 0 is expected to be the helper.
		addPerson(participant, confirmed);
		press(participant, Resources.getGenString("Remove"));
		addPerson(participant, helper);
		dlg.okPressed();

		DomConfirmation confirmation = MConfirmation.getConfirmationForPerson(confirmed.getId());
		cleanup(() -> MConfirmation.instance().delete(confirmation.getId()));
		assertEquals("5", confirmation.getMark());
		assertEquals(Date.valueOf("2024-05-24"), confirmation.getEventDate());
		assertEquals(helper.getId(),
				MConfirmation.instance().getParticipants(confirmation.getId()).get(0).getPersonId());

		modify(new SeqModifyConfirmation(shell), confirmation.getId(), DlgConfirmationEdit.class,
				d -> GuiTestBase.<Text>get(d.getView(), "txtMark").setText("4"), "hinne parandatud");
		DomConfirmation saved = MConfirmation.instance().get(confirmation.getId());
		assertEquals("4", saved.getMark());
		assertEquals("hinne parandatud", saved.getModifiedComment());
		assertFalse(MConfirmation.instance().getConfirmationHistory(confirmation.getId()).isEmpty());
	}

	/** VConfirmationEdit refuses a confirmation without the confirmed person, VWeddingEdit a wedding without the groom. */
	@Test
	public void eventsNeedTheirPersons() throws Exception {
		// Opened without create() or preset persons, so the required person is missing;
		// expectMessage answers the error box with OK.
		DlgConfirmationEdit dlg = own(new DlgConfirmationEdit(shell));
		dlg.open();
		expectMessage("Err.VConfirmationEdit.ConfirmedPerson", "OK");
		dlg.okPressed();
		// A non-null shell after okPressed shows that the dialog did not close.
		assertNotNull(dlg.getShell(), "the dialog stays open");
		assertNull(dlg.getView().getObjectID(), "nothing is saved");

		DlgWeddingEdit wedding = own(new DlgWeddingEdit(shell));
		wedding.open();
		expectMessage("Err.VWeddingEdit.Groom", "OK");
		wedding.okPressed();
		assertNotNull(wedding.getShell(), "the dialog stays open");
		assertNull(wedding.getView().getObjectID(), "nothing is saved");
	}

	/** SeqNewEvent: a user who may only read the congregation gets no new record dialog. */
	@Test
	public void readOnlyUserMayNotCreate() throws Exception {
		// Creates a login given 0 for the test congregation; the test's description treats this
		// login as one that may only read.
		String reader = createLogin(0, congregation.getId());
		login(reader, reader);
		expectMessage("Err.NoWriteAccess.Congregation", "OK");
		assertEquals(Sequence.SeqResult.SeqFailed, Sequence.execSequence(new SeqNewConfirmation(shell)));
		// Restores the default login so that later tests do not run as the reader.
		login(USER, PASSWORD);
	}

	/**
	 * A wedding of the two selected persons, in preparation; then the civil registration is added and the
	 * marital statuses chosen for groom and bride are written to the persons.
	 */
	@Test
	public void wedding() throws Exception {
		DomPerson groom = person("Toomas", 0, "1995-01-01");
		DomPerson bride = person("Kadri", 1, "1996-02-02");

		DlgWeddingEdit dlg = own(new DlgWeddingEdit(shell));
		dlg.create();
		dlg.getView().setGroomId(groom.getId());
		dlg.getView().setBrideId(bride.getId());
		dlg.open();
		eventDate(dlg.getView(), "21.06.2023");
		click(GuiTestBase.<Button>get(get(dlg.getView(), "vwEventCommon"), "rdbStateReady"));
		dlg.okPressed();

		// The wedding is found through the bride, and the groom is then checked on it.
		DomWedding wedding = MWedding.getWeddingForPerson(bride.getId());
		cleanup(() -> MWedding.instance().delete(wedding.getId()));
		assertEquals(groom.getId(), wedding.getGroomId());

		modify(new SeqModifyWedding(shell), wedding.getId(), DlgWeddingEdit.class, d -> {
			click(GuiTestBase.<Button>get(d.getView(), "chkRegistered"));
			GuiTestBase.<DatePickerCombo>get(d.getView(), "dpcRegDate").setText("20.06.2023");
			GuiTestBase.<Text>get(d.getView(), "txtRegPlace").setText("Tartu");
			GuiTestBase.<Text>get(d.getView(), "txtCertNo").setText("A-123");
			// The combo indexes are 1 and 3, and the assertions below expect the stored statuses 0
			// and 2, one less than each index.
			GuiTestBase.<Combo>get(get(d.getView(), "vwGroom"), "cmbMaritalStatus").select(1);
			GuiTestBase.<Combo>get(get(d.getView(), "vwBride"), "cmbMaritalStatus").select(3);
		}, "perekonnaseisuakt lisatud");
		DomWedding saved = MWedding.instance().get(wedding.getId());
		assertEquals("A-123", saved.getMarriageCertNo());
		assertEquals("perekonnaseisuakt lisatud", saved.getModifiedComment());
		// Vallaline and Lahutatud
		assertEquals(Integer.valueOf(0), MPerson.instance().get(groom.getId()).getMaritalStatus());
		assertEquals(Integer.valueOf(2), MPerson.instance().get(bride.getId()).getMaritalStatus());
	}

	/** A funeral with a participant; then the grave is entered. */
	@Test
	public void funeralWithParticipant() throws Exception {
		DomPerson buried = person("Heino", 0, "1940-09-09");
		DomPerson singer = person("Malle", 1, "1970-07-07");

		DlgFuneralEdit dlg = own(new DlgFuneralEdit(shell));
		dlg.create();
		dlg.getView().setBuriedPersonId(buried.getId());
		dlg.open();
		eventDate(dlg.getView(), "12.03.2024");
		GuiTestBase.<DatePickerCombo>get(dlg.getView(), "dpcDeathDate").setText("05.03.2024");
		GuiTestBase.<Text>get(dlg.getView(), "txtDeathPlace").setText("Tartu");
		GuiTestBase.<Text>get(dlg.getView(), "txtDeathCertNo").setText("S-77");
		addPerson(get(get(dlg.getView(), "vwEventCommon"), "vwParticipant"), singer);
		dlg.okPressed();

		DomFuneral funeral = MFuneral.getFuneralForPerson(buried.getId());
		cleanup(() -> MFuneral.instance().delete(funeral.getId()));
		assertEquals("S-77", funeral.getDeathCertNo());
		assertEquals(singer.getId(), MFuneral.instance().getParticipants(funeral.getId()).get(0).getPersonId());

		modify(new SeqModifyFuneral(shell), funeral.getId(), DlgFuneralEdit.class,
				d -> GuiTestBase.<Text>get(d.getView(), "txtGraveLoc").setText("Raadi, 12-3"), "haud");
		assertEquals("Raadi, 12-3", MFuneral.instance().get(funeral.getId()).getGraveLocation());
	}

	/**
	 * From the main window: File / New / Wedding with a man and a woman selected in the person results fills
	 * them in as groom and bride, and the saved wedding is added to the wedding results.
	 */
	@Test
	public void newWeddingOfSelectedPersons() throws Exception {
		DomPerson bride = person("Anu", 1, "1998-08-08");
		DomPerson groom = person("Mihkel", 0, "1997-07-07");
		// The main window's result composite holds one result list per search mode; the person
		// list is filled and selected by hand.
		DlgMain main = mainWindow();
		VMain vMain = main.getVMain();
		VResult persons = vMain.getResultComposite().getResult(SearchMode.PERSON);
		// The bride is listed first, yet the dialog must show her as the bride, so the roles must
		// not follow list order.
		List<Result> rows = List.of(new PersonResult(bride, null), new PersonResult(groom, null));
		persons.setResults(rows, VResult.ResultMode.ClearExisting);
		GuiTestBase.<DomTableViewer<Result>>get(persons, "vwrResult").getViewer()
				.setSelection(new StructuredSelection(rows));
		// After saving, the wedding results are searched for the new record.
		vMain.setMode(SearchMode.WEDDING);

		expectDialog(DlgWeddingEdit.class, s -> {
			DlgWeddingEdit d = (DlgWeddingEdit) s.getData();
			assertEquals(groom.getId(), GuiTestBase.<VPersonData>get(d.getView(), "vwGroom").getObjectID());
			assertEquals(bride.getId(), GuiTestBase.<VPersonData>get(d.getView(), "vwBride").getObjectID());
			eventDate(d.getView(), "01.09.2024");
			d.okPressed();
		});
		// run() opens DlgWeddingEdit, which the handler queued above checks and saves.
		new ANewWedding(main, "").run();

		DomWedding wedding = MWedding.getWeddingForPerson(groom.getId());
		cleanup(() -> MWedding.instance().delete(wedding.getId()));
		assertEquals(bride.getId(), wedding.getBrideId());
		assertTrue(vMain.getResults(SearchMode.WEDDING).stream().anyMatch(r -> r.getId() == wedding.getId()));
	}

	/**
	 * Runs the preview's Edit for the record: the dialog is changed by the action and saved with the note.
	 */
	private <D extends DlgEdit> void modify(SeqModify seq, int id, Class<D> cls, Consumer<D> change, String note) {
		// The edit dialog's handler applies the test's change and then calls okPressed by name
		// through call; the DlgComment handler enters the note.
		expectDialog(cls, s -> {
			D dlg = cls.cast(s.getData());
			change.accept(dlg);
			call(dlg, "okPressed");
		});
		expectDialog(DlgComment.class, s -> {
			first(s, Text.class).setText(note);
			press(s, Resources.getGenString("OK"));
		});
		// The list is cleared so that only events from this sequence count in the check at the
		// end.
		modified.clear();
		seq.setObjectId(id);
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));
		assertTrue(modified.stream().anyMatch(o -> o.getId() == id), "the previews are told");
	}

	/** Sets the event date in the view's common event part. */
	private static void eventDate(VEdit view, String date) {
		// The date picker is nested in the common event part and takes its text in the dd.MM.yyyy
		// form used by the tests, e.g. "05.07.2020" is stored as 2020-07-05.
		GuiTestBase.<FuzzyDatePickerCombo>get(get(view, "vwEventCommon"), "dpcEventDate").setText(date);
	}

	/** Adds the person with the person picker's Add (after the person has been selected). */
	private static void addPerson(VPersonData picker, DomPerson person) {
		// setPerson only fills the picker, and the notifyListeners(1) call then lets the picker's
		// listeners add the person.
		picker.setPerson(person);
		call(picker, "notifyListeners", 1);
	}

	/**
	 * Every test person gets the last name "Saar". The record is reread after commit, so callers
	 * compare against the stored state, as in the List.of(godparent) check.
	 */
	private DomPerson person(String firstName, int sex, String birthDate) throws Exception {
		DomPerson person = createPerson(firstName, "Saar", birthDate, sex);
		MPerson.instance().setCongregation(person.getId(), congregation.getId());
		commit();
		cleanup(() -> MPerson.instance().delete(person.getId()));
		return MPerson.instance().get(person.getId());
	}
}
