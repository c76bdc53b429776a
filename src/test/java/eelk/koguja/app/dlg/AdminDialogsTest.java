/*
 * Opens each administration dialog without blocking and finds its view inside the shell. It fills
 * the view's private text fields and viewers by reflection, presses the view's buttons, and checks
 * the stored records through the data classes' list methods. Unlike GuiTestBase, it answers
 * dialogs generically. A 50 ms timer presses the first button of every message dialog, fills in
 * the address dialog, and keeps the message texts for failure output. Names get a base-36 time
 * suffix, and each test deletes what it adds, either through the view or through the data classes.
 */
package eelk.koguja.app.dlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.view.VAddModDel;
import eelk.koguja.app.view.VAddressEdit;
import eelk.koguja.app.view.VAttributes;
import eelk.koguja.app.view.VBankAdmin;
import eelk.koguja.app.view.VCongregationAttributes;
import eelk.koguja.app.view.VCongregations;
import eelk.koguja.app.view.VDonationIntendedUses;
import eelk.koguja.app.view.VDonationMethodAdmin;
import eelk.koguja.app.view.VDonationTypes;
import eelk.koguja.app.view.VGroupAdmin;
import eelk.koguja.app.view.VGroupNameAdmin;
import eelk.koguja.app.view.VMain;
import eelk.koguja.app.view.VPersonAttributes;
import eelk.koguja.app.view.VPersonData;
import eelk.koguja.app.view.VRoleAdmin;
import eelk.koguja.app.view.VUsers;
import eelk.koguja.app.viewer.DomAbstractStrucuredViewer;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.DbTestBase;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MBank;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MDonationUse;
import eelk.koguja.lib.dao.MGroupName;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The administration dialogs (Admin menu): each is opened as the menu opens it and its view is
 * driven as its buttons are pressed; the confirmations are answered "yes".
 */
public class AdminDialogsTest extends DbTestBase {

	/**
	 * Shared by all tests and set once in startUi; the answering timer is scheduled on it.
	 */
	private static Display display;

	/** texts of the message dialogs shown (and answered) during the test */
	private final List<String> messages = new ArrayList<>();
	/**
	 * Shells already answered, so a dialog still visible on the next tick is skipped rather than
	 * pressed again.
	 */
	private final Set<Shell> answered = new HashSet<>();
	/**
	 * Windows opened through open, which are closed after each test.
	 */
	private final List<Window> opened = new ArrayList<>();
	/**
	 * Cleared at teardown so the timer chain stops: the next tick returns without rescheduling.
	 */
	private boolean answering;

	@BeforeAll
	public static void startUi() {
		Resources.loadResources();
		display = Display.getDefault();
	}

	/**
	 * The timer only runs while an SWT event loop spins. Here that is the loop of a modal dialog
	 * that a view opens inside a button's listener.
	 */
	@BeforeEach
	public void answerDialogs() {
		answering = true;
		display.timerExec(50, this::answer);
	}

	@AfterEach
	public void closeDialogs() {
		// Only windows opened through open are closed here; message dialogs are closed by the
		// button that answer presses.
		answering = false;
		for (Window w : opened) {
			w.close();
		}
	}

	/**
	 * Creates a user through the view and grants it write access to the test congregation. It logs
	 * in as that user to check the grant, then logs back in and deletes the user.
	 */
	@Test
	public void usersAndTheirCongregationAccess() throws Exception {
		DomPerson person = createPerson("Kasutaja", "Isik", "1970-05-01", 0);
		Session.connection().commit();
		DlgUsers dlg = open(new DlgUsers((Shell) null));
		VUsers v = find(dlg.getShell(), VUsers.class);
		VAddModDel buttons = find(dlg.getShell(), VAddModDel.class);
		// Base 36 shortens the time stamp; for example, a nanoTime of 1000000 gives adm_lfls.
		String name = "adm_" + Long.toString(System.nanoTime(), 36);
		((Text) field(v, "txtUsername")).setText(name);
		((Text) field(v, "txtPassword")).setText("Parool-123");
		((Text) field(v, "txtPasswordRepeat")).setText("Parool-123");
		((DomAbstractStrucuredViewer<?>) field(v, "vwrOwnerCongregations")).setSelectedObject(congregation.getId());
		VPersonData personData = (VPersonData) field(v, "vwRelatedPerson");
		personData.setPerson(person);
		personData.refresh();
		press(buttons.getBtnAdd());
		// named compares users by username and other objects by their string form.
		DomUser user = named(MUser.listMyUsers(), name);
		// The recorded message texts become the failure message, so a refusal shown by the view
		// appears in the report.
		assertNotNull(user, messages.toString());
		assertEquals(person.getId(), user.getPersonId());

		// write access to the congregation
		((DomAbstractStrucuredViewer<?>) field(v, "vwrUsers")).setSelectedObject(user.getId());
		DomTableViewer<?> access = (DomTableViewer<?>) field(v, "vwrCongAccess");
		// Only the row of the test congregation is changed. write_access is the property the cell
		// modifier uses for that column.
		for (TableItem item : ((Table) access.getViewer().getControl()).getItems()) {
			if (((DomUserCongregation) item.getData()).getCongregationId() == congregation.getId()) {
				access.getCellModifier().modify(item, "write_access", true);
			}
		}
		press(buttons.getBtnModify());
		assertTrue(MUser.listUserCongregations(user.getId()).stream()
				.anyMatch(uc -> uc.getCongregationId() == congregation.getId() && uc.isWriteAccess()), messages.toString());

		// the new user logs in and writes in the congregation
		List<DomCongregation> congs = login(name, "Parool-123");
		// The congregations offered at login start with the test congregation. The new user may
		// write in exactly one, since Permission.Write asks for access code 1.
		assertEquals(congregation.getId(), congs.get(0).getId());
		assertEquals(1, MCongregation.listMyCongregations(IDbUtil.Permission.Write).size());
		// Logs back in as the test account so the remaining steps run with its rights.
		login(USER, PASSWORD);

		press(buttons.getBtnDelete());
		assertNull(named(MUser.listMyUsers(), name), messages.toString());
		// The person is removed only after the user that was linked to it.
		MPerson.instance().delete(person.getId());
		Session.connection().commit();
	}

	@Test
	public void banks() throws Exception {
		DlgBanks dlg = open(new DlgBanks((Shell) null));
		VBankAdmin v = find(dlg.getShell(), VBankAdmin.class);
		String name = unique("Pank");
		((Text) field(v, "txtName")).setText(name);
		((Text) field(v, "txtSwift")).setText("HABAEE2X");
		((Text) field(v, "txtIban")).setText("EE382200221020145685");
		((Text) field(v, "txtFullName")).setText("AS " + name);
		press((Button) field(v, "btnAdd"));
		DomBank bank = named(MBank.listBanks(), name);
		assertNotNull(bank, messages.toString());
		assertEquals("HABAEE2X", bank.getSwift());

		DomTableViewer<?> banks = (DomTableViewer<?>) field(v, "vwrAttributes");
		// Modify and Delete act on the viewer's selection, so the bank is selected by id before
		// each of them.
		banks.setSelectedObject(bank.getId());
		((Text) field(v, "txtName")).setText(name + " uus");
		press((Button) field(v, "btnModify"));
		assertNotNull(named(MBank.listBanks(), name + " uus"), messages.toString());

		banks.setSelectedObject(bank.getId());
		press((Button) field(v, "btnDelete"));
		assertNull(named(MBank.listBanks(), name + " uus"), messages.toString());
	}

	@Test
	public void congregationsAndDeaneries() throws Exception {
		DlgCongregations dlg = open(new DlgCongregations((Shell) null));
		VCongregations v = dlg.getFullView();
		@SuppressWarnings("unchecked")
		VAttributes<DomDeanery> deaneries = (VAttributes<DomDeanery>) field(v, "vwDeaneries");
		String deaneryName = unique("Praostkond");
		// The deanery goes through the shared add and modify helpers. It is kept until the end
		// because the congregations are added to it.
		DomDeanery deanery = add(deaneries, deaneryName, MDeanery::listDeaneries);
		modify(deaneries, deanery, deaneryName + " uus", MDeanery::listDeaneries);

		// a congregation with its address in the selected deanery
		deaneries.getVwrAttributes().setSelectedObject(deanery.getId());
		VCongregationAttributes congs = (VCongregationAttributes) field(v, "vwCongregations");
		String name = unique("Kogudus");
		congs.setAttributeText(name);
		((Text) field(congs, "txtLocation")).setText("Tartu");
		((Text) field(congs, "txtEMail")).setText("kogudus@example.ee");
		// The address button opens DlgAddressEdit. answer fills in Kiriku 1, Tartu and presses OK,
		// after which the view holds the new address id.
		press((Button) field(congs, "btnAddress"));
		Integer addressId = congs.getAddressId();
		assertNotNull(addressId, messages.toString());
		press(congs.getBtnAdd());
		DomCongregation cong = named(MCongregation.listCongregations(deanery.getId()), name);
		assertNotNull(cong, messages.toString());
		assertEquals("Tartu", cong.getLocation());
		assertEquals(addressId, cong.getAddressId());
		// At this point the new deanery holds only this congregation, so the view's list has one
		// row.
		assertEquals(1, congs.getVwrAttributes().getSource().size());

		// the next congregation added gets an address of its own
		congs.setAttributeText(name + " 2");
		press((Button) field(congs, "btnAddress"));
		press(congs.getBtnAdd());
		DomCongregation cong2 = named(MCongregation.listCongregations(deanery.getId()), name + " 2");
		// The second congregation must get a new address rather than the first one's. It is then
		// deleted directly and committed.
		assertNotEquals(addressId, cong2.getAddressId(), messages.toString());
		MCongregation.instance().delete(cong2.getId());
		Session.connection().commit();

		congs.getVwrAttributes().setSelectedObject(cong.getId());
		congs.setAttributeText(name + " uus");
		press(congs.getBtnModify());
		assertNotNull(named(MCongregation.listCongregations(deanery.getId()), name + " uus"), messages.toString());

		congs.getVwrAttributes().setSelectedObject(cong.getId());
		press(congs.getBtnDelete());
		// The unfiltered list checks that the congregation is gone everywhere, before its deanery
		// is deleted.
		assertNull(named(MCongregation.listCongregations(), name + " uus"), messages.toString());
		delete(deaneries, deanery, MDeanery::listDeaneries);
	}

	@Test
	public void paymentMethods() throws Exception {
		DlgDonationMethods dlg = open(new DlgDonationMethods((Shell) null));
		VDonationMethodAdmin v = find(dlg.getShell(), VDonationMethodAdmin.class);
		String name = unique("Arvelduskonto");
		((Text) field(v, "txtName")).setText(name);
		((Text) field(v, "txtBankAccountNo")).setText("EE382200221020145685");
		press((Button) field(v, "btnAdd"));
		// Payment methods are listed per congregation, and the new one must belong to the test
		// congregation.
		DomDonationMethod method = named(MDonationMethod.listDonationMethods(congregation.getId()), name);
		assertNotNull(method, messages.toString());
		assertEquals(congregation.getId(), method.getCongregationId());

		DomTableViewer<?> methods = (DomTableViewer<?>) field(v, "vwrMethods");
		methods.setSelectedObject(method.getId());
		((Text) field(v, "txtName")).setText(name + " uus");
		press((Button) field(v, "btnModify"));
		assertNotNull(named(MDonationMethod.listDonationMethods(congregation.getId()), name + " uus"), messages.toString());

		methods.setSelectedObject(method.getId());
		press((Button) field(v, "btnDelete"));
		assertNull(named(MDonationMethod.listDonationMethods(congregation.getId()), name + " uus"), messages.toString());
	}

	@Test
	public void donationTypesReachTheDonationDialog() throws Exception {
		DlgDonationTypes dlg = open(new DlgDonationTypes((Shell) null));
		VDonationTypes v = find(dlg.getShell(), VDonationTypes.class);
		String name = unique("Annetus");
		// Set before adding, so the new type is stored as an MBS donation and appears in the list
		// read with true.
		v.setMbsDonationSelection(true);
		DomDonationType type = add(v, name, () -> MDonationType.listDonationTypes(true));
		assertTrue(type.getIsMbsDonation());
		modify(v, type, name + " uus", () -> MDonationType.listDonationTypes(true));
		delete(v, type, () -> MDonationType.listDonationTypes(true));
	}

	@Test
	public void intendedUses() throws Exception {
		DlgDonationIntendedUses dlg = open(new DlgDonationIntendedUses((Shell) null));
		VDonationIntendedUses v = find(dlg.getShell(), VDonationIntendedUses.class);
		String name = unique("Remont");
		var use = add(v, name, () -> MDonationUse.listDonationUses(congregation.getId()));
		modify(v, use, name + " uus", () -> MDonationUse.listDonationUses(congregation.getId()));
		delete(v, use, () -> MDonationUse.listDonationUses(congregation.getId()));
	}

	@Test
	public void groupsReachTheSearchPanel() throws Exception {
		// The main window is created and loaded first, so its search panel exists and can be
		// checked for the new group.
		DlgMain.instance().create();
		VMain main = DlgMain.instance().getVMain();
		main.load(new NullProgressMonitor());
		main.refresh();
		DlgGroupAdmin dlg = open(new DlgGroupAdmin((Shell) null));
		VGroupAdmin v = find(dlg.getShell(), VGroupAdmin.class);
		@SuppressWarnings("unchecked")
		VAttributes<DomGroup> groups = (VAttributes<DomGroup>) field(v, "vwGroups");
		Combo groupNames = (Combo) groups.getNameControl();
		// select sends no Selection event. Firing it by hand lets the view copy the chosen group
		// name into the local name, which the next assertion checks.
		groupNames.select(0);
		groupNames.notifyListeners(SWT.Selection, new Event());
		Text localName = (Text) field(groups, "txtLocalName");
		assertEquals(groupNames.getText(), localName.getText());
		String name = unique("Koor");
		localName.setText(name);
		press(groups.getBtnAdd());
		DomGroup group = named(MGroupSwt.listGroups(congregation.getId()), name);
		assertNotNull(group, messages.toString());
		// The simple search panel's group viewer must list the new group without a reload.
		Object simpleSearch = field(main.getSearchComposite(), "vPersonSearchSimple");
		assertNotNull(named(((DomAbstractStrucuredViewer<?>) field(simpleSearch, "vwrGroup")).getSource(), name));

		groups.getVwrAttributes().setSelectedObject(group.getId());
		localName.setText(name + " uus");
		press(groups.getBtnModify());
		assertNotNull(named(MGroupSwt.listGroups(congregation.getId()), name + " uus"), messages.toString());

		groups.getVwrAttributes().setSelectedObject(group.getId());
		press(groups.getBtnDelete());
		assertNull(named(MGroupSwt.listGroups(congregation.getId()), name + " uus"), messages.toString());
	}

	@Test
	public void groupNames() throws Exception {
		DlgGroupNameAdmin dlg = open(new DlgGroupNameAdmin((Shell) null));
		VGroupNameAdmin v = find(dlg.getShell(), VGroupNameAdmin.class);
		String name = unique("Ansambel");
		var groupName = add(v, name, MGroupName::listGroupNames);
		modify(v, groupName, name + " uus", MGroupName::listGroupNames);
		delete(v, groupName, MGroupName::listGroupNames);
	}

	@Test
	public void roles() throws Exception {
		DlgRoleAdmin dlg = open(new DlgRoleAdmin((Shell) null));
		VRoleAdmin v = find(dlg.getShell(), VRoleAdmin.class);
		String name = unique("Lugeja");
		var role = add(v, name, MRole::listRoles);
		modify(v, role, name + " uus", MRole::listRoles);
		delete(v, role, MRole::listRoles);
	}

	@Test
	public void personAttributesReachTheSearchPanel() throws Exception {
		DlgPersonAttributes dlg = open(new DlgPersonAttributes((Shell) null));
		VPersonAttributes v = find(dlg.getShell(), VPersonAttributes.class);
		String name = unique("Vabatahtlik");
		((Text) field(v, "txtRank")).setText("3");
		((Text) field(v, "txtName")).setText(name);
		press((Button) field(v, "btnAdd"));
		var attribute = named(MAttribute.listAttributes(), name);
		assertNotNull(attribute, messages.toString());
		assertEquals(3, attribute.getRank());
		// The cached search attributes must gain the new attribute at once and lose it again after
		// deletion.
		assertNotNull(named(MAttribute.instance().getCashedSearchAttributes(), name));

		DomTableViewer<?> attributes = (DomTableViewer<?>) field(v, "vwrAttributes");
		attributes.setSelectedObject(attribute.getId());
		((Text) field(v, "txtName")).setText(name + " uus");
		press((Button) field(v, "btnModify"));
		assertNotNull(named(MAttribute.listAttributes(), name + " uus"), messages.toString());

		attributes.setSelectedObject(attribute.getId());
		press((Button) field(v, "btnDelete"));
		assertNull(named(MAttribute.listAttributes(), name + " uus"), messages.toString());
		assertNull(named(MAttribute.instance().getCashedSearchAttributes(), name + " uus"));
	}

	@Test
	public void nonSuperuserIsRefused() throws Exception {
		DomDonationMethod common = new DomDonationMethod();
		common.setName(unique("Kõigi kogudustes"));
		// Congregation id 0 is what the test's own comment below calls a payment method of all
		// congregations.
		common.setCongregationId(0);
		common.setId(MDonationMethod.instance().create(common));
		DomBank bank = new DomBank();
		bank.setName(unique("Pank"));
		bank.setId(MBank.instance().create(bank));
		Session.connection().commit();
		// Access level 2 is admin in IDbUtil's numbering. The login below passes the returned name
		// as both user name and password.
		String admin = createLogin(2, congregation.getId());
		Session.connection().commit();
		login(admin, admin);
		try {
			// the user level is not offered
			DlgUsers users = open(new DlgUsers((Shell) null));
			VUsers vu = find(users.getShell(), VUsers.class);
			assertFalse(((Button) field(vu, "btnSuperUser")).isEnabled());
			assertFalse(((Button) field(vu, "btnNormalUser")).isEnabled());

			// a payment method of all congregations cannot be changed
			DlgDonationMethods methods = open(new DlgDonationMethods((Shell) null));
			VDonationMethodAdmin vm = find(methods.getShell(), VDonationMethodAdmin.class);
			((DomTableViewer<?>) field(vm, "vwrMethods")).setSelectedObject(common.getId());
			assertFalse(((Button) field(vm, "btnModify")).isEnabled());
			assertFalse(((Button) field(vm, "btnDelete")).isEnabled());

			// a bank is not renamed
			DlgBanks banks = open(new DlgBanks((Shell) null));
			VBankAdmin vb = find(banks.getShell(), VBankAdmin.class);
			((DomTableViewer<?>) field(vb, "vwrAttributes")).setSelectedObject(bank.getId());
			assertFalse(((Button) field(vb, "btnModify")).isEnabled());
			assertFalse(((Button) field(vb, "btnDelete")).isEnabled());
		} finally {
			// Runs even after a failed assertion, so later tests again run as the test account in
			// its congregation, and the two records are removed.
			login(USER, PASSWORD);
			Session.current().setCongregation(congregation);
			MDonationMethod.instance().delete(common.getId());
			MBank.instance().delete(bank.getId());
			Session.connection().commit();
		}
	}

	/* ======== driving the views ======== */

	@FunctionalInterface
	private interface Lister<D> {
		/**
		 * A list source that may throw SQLException, which java.util.function.Supplier cannot.
		 */
		List<D> list() throws SQLException;
	}

	/**
	 * The name must be found both in the stored list and in the view's own viewer, which shows
	 * that the view has refreshed.
	 */
	private <D extends BusinessObject> D add(VAttributes<D> v, String name, Lister<D> lister) throws SQLException {
		v.setAttributeText(name);
		press(v.getBtnAdd());
		D d = named(lister.list(), name);
		assertNotNull(d, messages.toString());
		assertNotNull(named(v.getVwrAttributes().getSource(), name));
		return d;
	}

	/**
	 * Modify acts on the selection, so the object is selected by id first; only the stored list is
	 * checked.
	 */
	private <D extends BusinessObject> void modify(VAttributes<D> v, D d, String newName, Lister<D> lister) throws SQLException {
		v.getVwrAttributes().setSelectedObject(d.getId());
		v.setAttributeText(newName);
		press(v.getBtnModify());
		assertNotNull(named(lister.list(), newName), messages.toString());
	}

	private <D extends BusinessObject> void delete(VAttributes<D> v, D d, Lister<D> lister) throws SQLException {
		v.getVwrAttributes().setSelectedObject(d.getId());
		press(v.getBtnDelete());
		// Checked by id rather than by name, because modify may already have changed the stored
		// name.
		assertTrue(lister.list().stream().noneMatch(o -> o.getId() == d.getId()), messages.toString());
	}

	private <W extends Window> W open(W dlg) {
		// With blocking off, open returns at once and the test drives the dialog itself; the
		// window is recorded for teardown.
		dlg.setBlockOnOpen(false);
		dlg.open();
		opened.add(dlg);
		return dlg;
	}

	/** As a click: the enabled button's selection listeners run. */
	private static void press(Button button) {
		// notifyListeners runs the listeners whether or not the button is enabled, so this
		// assertion keeps a disabled button from being pressed.
		assertTrue(button.isEnabled(), button.getText() + " is disabled");
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static String unique(String name) {
		// Appends the time in base 36, so names differ between tests and between runs.
		return name + " " + Long.toString(System.nanoTime(), 36);
	}

	private static <D> D named(List<D> objects, String name) {
		// Returns the first match, or null for an empty list or no match; objects other than users
		// are matched through toString.
		for (D d : objects) {
			String s = d instanceof DomUser ? ((DomUser) d).getUsername() : String.valueOf(d);
			if (name.equals(s)) {
				return d;
			}
		}
		return null;
	}

	private static <T> T find(Control control, Class<T> type) {
		// Searches depth first, checking the control itself before its children; returns null if
		// nothing is of the type.
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Object field(Object object, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only one class's own fields, so the search walks up the
		// superclasses and fails after Object.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Answers the dialogs the views open while the test waits in their event loops: a message
	 * dialog with its first button (yes/OK), the address dialog with an address.
	 */
	private void answer() {
		if (!answering) {
			return;
		}
		// Rescheduled before the handling, so the chain keeps running while a pressed button runs
		// further event loops.
		display.timerExec(50, this::answer);
		for (Shell shell : display.getShells()) {
			if (shell.isDisposed() || !shell.isVisible() || answered.contains(shell)) {
				continue;
			}
			try {
				// MessageDialog numbers its buttons by position, so id 0 is the first button,
				// taken as yes or OK. The dialog's text is kept for failure messages.
				if (shell.getData() instanceof MessageDialog) {
					answered.add(shell);
					messages.add(texts(shell));
					press(find(shell, 0));
				} else if (shell.getData() instanceof DlgAddressEdit) {
					answered.add(shell);
					VAddressEdit address = ((DlgAddressEdit) shell.getData()).getView();
					((Text) field(address, "txtStreet")).setText("Kiriku 1");
					((Text) field(address, "txtCity")).setText("Tartu");
					press(find(shell, IDialogConstants.OK_ID));
				}
			} catch (ReflectiveOperationException e) {
				// A timer runnable cannot throw checked exceptions, so reflection failures are
				// wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	/** the dialog button with the given id */
	private static Button find(Control control, int id) {
		// JFace dialog buttons carry their id as Integer data, and that is what is matched here.
		if (control instanceof Button && Integer.valueOf(id).equals(control.getData())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button found = find(child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String texts(Control control) {
		StringBuilder sb = new StringBuilder();
		// Collects each label's text with a trailing space, children in order, to record what a
		// message dialog said.
		if (control instanceof Label) {
			sb.append(((Label) control).getText()).append(' ');
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}
}
