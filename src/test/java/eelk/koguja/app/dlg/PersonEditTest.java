/*
 * Drives the person card through its view's named widgets to check four things: a new person is
 * saved with the chosen nationality, the ticked attribute and the preselected citizenship and
 * religion; an edit through SeqModifyPerson stores its note and a history entry; a save over
 * another user's change can be cancelled; and the card links a person to a found wedding and a new
 * baptism. Each expected dialog or message is registered before the call that raises it. Data is
 * committed and paired with a cleanup from GuiTestBase. committedPerson returns a fresh read of
 * the stored person.
 */
package eelk.koguja.app.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.gui.FuzzyDatePickerCombo;
import eelk.koguja.app.seq.SeqModifyPerson;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VPersonEdit;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MCitizenship;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MReligion;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The person card (DlgPersonEdit / VPersonEdit) creates, edits and links a person.
 */
public class PersonEditTest extends GuiTestBase {

	/** A new person with nationality and an attribute; the preselected citizenship and religion are saved. */
	@Test
	public void createPersonWithNationalityAndAttribute() throws Exception {
		DomAttribute newAttribute = new DomAttribute();
		// The nanoTime suffix keeps the attribute name distinct from any left by earlier runs.
		newAttribute.setName("Koorilaulja " + System.nanoTime());
		newAttribute.setRank(DomAttribute.DEFAULT_RANK);
		int attributeId = MAttribute.instance().create(newAttribute);
		// Committed so the dialog's list of the congregation's attributes can load it. The lookup
		// below calls get() on the filter result and would throw if the attribute were missing.
		commit();
		cleanup(() -> MAttribute.instance().delete(attributeId));

		DlgPersonEdit dlg = own(new DlgPersonEdit(shell));
		dlg.open();
		VPersonEdit view = dlg.getView();
		String lastName = "Tamm-" + System.nanoTime();
		GuiTestBase.<Text>get(view, "txtFirstName").setText("Jaan");
		GuiTestBase.<Text>get(view, "txtName").setText(lastName);
		// Typed as day.month.year; the stored birth date checked below is 1980-03-12.
		GuiTestBase.<FuzzyDatePickerCombo>get(view, "dpcDateOfBirth").setText("12.03.1980");
		click(get(view, "rdbMale"));
		List<DomNationality> nationalities = get(view, "lstNationalities");
		// Takes the third nationality of the view's list, so the list needs at least three
		// entries.
		DomNationality nationality = nationalities.get(2);
		// The combo viewer is selected by the nationality's id, not by the object.
		GuiTestBase.<DomComboViewer<DomNationality>>get(view, "vwrNationality").setSelectedObject(nationality.getId());
		// the attribute is ticked in the list of the congregation's attributes
		DomAttribute attribute = GuiTestBase.<List<DomAttribute>>get(view, "lstAttributes").stream()
				.filter(a -> a.getId() == attributeId).findFirst().get();
		// Adding the attribute to checkedAttributes stands for ticking its box in the list.
		GuiTestBase.<List<DomAttribute>>get(view, "checkedAttributes").add(attribute);

		// No personal code is typed, so the save warns with Err.VPersonEdit.Code.Missing;
		// answering Yes lets the save go on.
		expectMessage("Err.VPersonEdit.Code.Missing", "Yes");
		dlg.okPressed();

		// Read back through MPerson so the checks see the stored values rather than the view's
		// object.
		DomPerson saved = MPerson.instance().get(view.getPerson().getId());
		cleanup(() -> {
			// The attribute links are cleared before the person is deleted, so none are left
			// referring to a removed person.
			MPerson.setAttributes(saved.getId(), List.of());
			MPerson.instance().delete(saved.getId());
		});
		assertEquals(lastName, saved.getLastName());
		assertEquals(Date.valueOf("1980-03-12"), saved.getBirthDate());
		assertEquals(nationality.getId(), saved.getNationalityId());
		assertEquals(List.of(attribute.getId()),
				MPerson.getAttributes(saved.getId()).stream().map(DomAttribute::getId).collect(Collectors.toList()));
		assertEquals(congregation.getId(), MPerson.instance().getCongregation(saved.getId()));
		// Neither citizenship nor religion is set above, so these names come from what the card
		// preselects.
		assertEquals("Eesti", MCitizenship.instance().get(MPerson.instance().getCitizenshipId(saved.getId())).getName());
		assertEquals("luterlane", MReligion.instance().get(saved.getReligionId()).getName());
	}

	/** The preview's Edit opens the card; saving asks for the note, which lands with the change. */
	@Test
	public void editPersonAsksCommentAndKeepsHistory() throws Exception {
		DomPerson person = committedPerson("Mari", 1);

		// The sequence opens the card; the handler changes the profession and saves with
		// okPressed.
		expectDialog(DlgPersonEdit.class, s -> {
			DlgPersonEdit d = (DlgPersonEdit) s.getData();
			GuiTestBase.<Text>get(d.getView(), "txtProfession").setText("organist");
			d.okPressed();
		});
		// Saving the existing person then asks for the note, which is typed and confirmed.
		expectDialog(DlgComment.class, s -> {
			first(s, Text.class).setText("amet lisatud");
			press(s, Resources.getGenString("OK"));
		});
		SeqModifyPerson seq = new SeqModifyPerson(shell);
		seq.setObjectId(person.getId());
		// SeqCompleted means the sequence ran to its end after both dialogs were handled.
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(seq));

		DomPerson saved = MPerson.instance().get(person.getId());
		assertEquals("organist", saved.getProfession());
		assertEquals("amet lisatud", saved.getModifiedComment());
		assertFalse(MPerson.getPersonHistory(person.getId()).isEmpty());
	}

	/** SeqCanSavePerson: a card that another user changed meanwhile is not saved over when the user cancels. */
	@Test
	public void changedMeanwhileIsNotSavedOver() throws Exception {
		DomPerson person = committedPerson("Peeter", 0);
		DlgPersonEdit dlg = own(new DlgPersonEdit(shell));
		// create builds the dialog and its view first, so setObjectID can load the person into it
		// before open shows it.
		dlg.create();
		dlg.getView().setObjectID(person.getId());
		dlg.open();

		// another user of the congregation changes the person meanwhile
		String otherUser = createLogin(1, congregation.getId());
		login(otherUser, otherUser);
		DomPerson other = MPerson.instance().get(person.getId());
		other.setProfession("köster");
		MPerson.instance().modify(other);
		commit();
		// The test user and its congregation are restored before the card saves.
		login(USER, PASSWORD);
		Session.current().setCongregation(congregation);

		GuiTestBase.<Text>get(dlg.getView(), "txtProfession").setText("kirikuõpetaja");
		expectDialog(DlgComment.class, s -> press(s, Resources.getGenString("OK")));
		// The save finds the record changed since it was loaded; Cancel keeps the stored version
		// and leaves the card open.
		expectMessage("Msg.Dirty.Person", "Cancel");
		dlg.okPressed();

		assertNotNull(dlg.getShell(), "the card stays open");
		assertEquals("köster", MPerson.instance().get(person.getId()).getProfession());
	}

	/**
	 * From the card the person is linked to a wedding record found by name and date, and gets a new
	 * placeholder baptism where none is found.
	 */
	@Test
	public void linkPersonToFoundWeddingAndPlaceholderBaptism() throws Exception {
		DomPerson person = committedPerson("Andres", 0);
		// the bride's wedding, where the groom is recorded by name only
		DomPerson bride = committedPerson("Liis", 1);
		DomWedding wedding = new DomWedding();
		// The wedding holds the groom only by first name, last name and birth date, with no person
		// id, so the card has to find it by those.
		wedding.setState(2);
		wedding.setCongregationId(congregation.getId());
		wedding.setEventDate(Date.valueOf("2001-06-16"));
		wedding.setGroomFirstName(person.getFirstName());
		wedding.setGroomLastName(person.getLastName());
		wedding.setGroomBirthdate(person.getBirthDate());
		wedding.setBrideId(bride.getId());
		wedding.setMarriageRegistered(false);
		wedding.setMarriageConvetionVerified(false);
		MWedding.createForPerson(wedding);
		commit();
		cleanup(() -> MWedding.instance().delete(wedding.getId()));

		DlgPersonEdit dlg = own(new DlgPersonEdit(shell));
		dlg.create();
		dlg.getView().setObjectID(person.getId());
		dlg.open();
		VPersonEdit view = dlg.getView();

		// The wedding date narrows the search to the record made above.
		GuiTestBase.<DatePickerCombo>get(view, "dpcWedDate").setText("16.06.2001");
		expectDialog(DlgSelectEvent.class, s -> {
			// The found wedding is offered, with its radio button preselected.
			assertTrue(GuiTestBase.<Button>get(s.getData(), "rdbUseFound").getSelection());
			press(s, Resources.getGenString("OK"));
		});
		click(get(view, "btnSearchWed"));

		// No baptism exists on this date, so the found option is disabled and OK makes a new
		// baptism.
		GuiTestBase.<DatePickerCombo>get(view, "dpcBaptismDate").setText("01.05.1975");
		expectDialog(DlgSelectEvent.class, s -> {
			assertFalse(GuiTestBase.<Button>get(s.getData(), "rdbUseFound").isEnabled());
			press(s, Resources.getGenString("OK"));
		});
		click(get(view, "btnSearchBaptism"));

		// Saving stores both links.
		dlg.okPressed();

		assertEquals(wedding.getId(), MWedding.getWeddingForPerson(person.getId()).getId());
		DomBaptism baptism = MBaptism.getBaptismForPerson(person.getId());
		// The baptism was created by the card, so its cleanup can only be registered once its id
		// is known.
		cleanup(() -> MBaptism.instance().delete(baptism.getId()));
		assertEquals(Date.valueOf("1975-05-01"), baptism.getEventDate());
		// A baptism created this way gets state 2 and the Unknown resource string as its
		// congregation name.
		assertEquals(Integer.valueOf(2), baptism.getState());
		assertEquals(Resources.getGenString("Unknown"), baptism.getCongregationName());
	}

	/**
	 * Creates a person named Kuusk born 1974-04-04 and makes it a member of the session's
	 * congregation. It then commits, registers the deletion and returns a fresh read.
	 */
	private DomPerson committedPerson(String firstName, int sex) throws Exception {
		DomPerson person = createPerson(firstName, "Kuusk", "1974-04-04", sex);
		MPerson.instance().setCongregation(person.getId(), Session.congregation().getId());
		commit();
		cleanup(() -> MPerson.instance().delete(person.getId()));
		return MPerson.instance().get(person.getId());
	}
}
