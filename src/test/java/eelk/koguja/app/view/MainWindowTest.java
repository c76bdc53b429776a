/*
 * Exercises the main window end to end: login through SeqLogin, the title and the congregation
 * list, logout on close, panel and mode preferences, the person searches and the preview card.
 * Tests build persons with committedPerson, which commits them and registers their deletion. They
 * reach private widgets and methods through get and reflection. Keys, double-clicks and the search
 * popup are simulated by calling the window's listener methods directly with built events.
 * layoutKeptForNextStart points the preferences at a temporary file for its duration and restores
 * the user's store in cleanup.
 */
package eelk.koguja.app.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.GuiTestBase;
import eelk.koguja.app.action.MainMenu;
import eelk.koguja.app.dlg.DlgLogin;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.preference.preference.PreferenceStore;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqLogin;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VResult.ResultMode;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.app.view.VMain.SearchMode;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the program and its main window: login with the congregation choice and the main
 * window's load, logout on close, the panels and the mode kept for the next start, the person search into the result table (and how a search
 * combines with the rows shown), a result row opened on a preview card.
 */
public class MainWindowTest extends GuiTestBase {

	/**
	 * Committed so the searches and the preview card can find the person.
	 */
	private DomPerson committedPerson(String firstName, String lastName) throws SQLException {
		DomPerson p = createPerson(firstName, lastName, "1975-06-07", 0);
		commit();
		cleanup(() -> MPerson.instance().delete(p.getId()));
		return p;
	}

	/** Types the surname into the simple person search and presses Enter in it. */
	private void searchPersons(VSearchComposite search, String surname) {
		// The field name is used as it stands in the search view.
		Text txt = get(search.vPersonSearchSimple, "txtSurename");
		txt.setText(surname);
		// A bare Event with its widget and keyCode set to CR is enough for keyPressed to treat it
		// as Enter in the surname field.
		Event e = new Event();
		e.widget = txt;
		e.keyCode = SWT.CR;
		search.keyPressed(new KeyEvent(e));
	}

	/** Searches as the Search button's popup item does. */
	private static void search(VSearchComposite search, ResultMode mode) throws Exception {
		// doSearch is private, so it is called by reflection with the mode the popup item would
		// pass.
		Method m = VSearchComposite.class.getDeclaredMethod("doSearch", ResultMode.class);
		m.setAccessible(true);
		m.invoke(search, mode);
	}

	private static Set<Integer> ids(List<Result> results) {
		Set<Integer> s = new HashSet<>();
		for (Result r : results)
			s.add(r.getId());
		return s;
	}

	@Test
	public void loginLoadAndLogout() throws Exception {
		// the test database has no SSL, as the program is started with -Ddb.ssl=false
		if (System.getProperty("db.ssl") == null)
			System.setProperty("db.ssl", "false");
		// Counted while the session is still open. With other than one congregation, login shows a
		// second DlgLogin for the choice.
		boolean choice = MCongregation.listMyCongregations().size() != 1;
		Session.closeCurrent();

		// Both login dialogs are queued before execSequence runs the login.
		expectDialog(DlgLogin.class, s -> {
			VLogin v = get(s.getData(), "vwLogin");
			v.setUserName(USER);
			v.setPassword(PASSWORD);
			press(s, Resources.getGenString("OK"));
		});
		if (choice)
			expectDialog(DlgLogin.class, s -> {
				VLogin v = get(s.getData(), "vwLogin");
				v.setSelectedCong(congregation.getId());
				press(s, Resources.getGenString("OK"));
			});
		assertEquals(Sequence.SeqResult.SeqCompleted, Sequence.execSequence(new SeqLogin(shell)));
		assertEquals(congregation.getId(), Session.congregation().getId());
		if (choice)
			assertEquals(congregation.getId(), Preferences.getStore().getInt(SeqLogin.LOGIN_CONGREGATION));

		DlgMain main = mainWindow();
		main.updateTitle();
		// The title is VMain.Title formatted with the congregation's name.
		assertEquals(MessageFormat.format(Resources.getString("VMain.Title"), congregation.getName()),
				main.getShell().getText());
		DomComboViewer<DomCongregation> congs = get(main.getVMain().getSearchComposite().vPersonSearchAdvanced,
				"vwrCongregation");
		assertTrue(BusinessObject.find(congs.getSource(), congregation.getId()) != null);

		// The logout confirmation is answered Yes. close then returns true, and no session
		// remains.
		expectMessage("Msg.ConfirmLogout", "Yes");
		assertTrue(main.close());
		assertNull(Session.current());
	}

	/**
	 * Same order as panelsShown, so index i of one array matches index i of the other.
	 */
	private static IAction[] viewPanels() {
		return new IAction[] { MainMenu.getViewNaviPanel(), MainMenu.getViewSearchPanel(),
				MainMenu.getViewResultsPanel(), MainMenu.getViewPreviewPanel() };
	}

	private static boolean[] panelsShown(VMain v) {
		return new boolean[] { v.getNaviVisible(), v.getSearchVisible(), v.getResultsVisible(), v.getPreviewVisible() };
	}

	@Test
	public void layoutKeptForNextStart(@TempDir Path home) throws Exception {
		// a new user's preferences file in place of this user's
		Field store = Preferences.class.getDeclaredField("store");
		Field instance = Preferences.class.getDeclaredField("mPrefs");
		store.setAccessible(true);
		instance.setAccessible(true);
		Object prefs = instance.get(null);
		Object userStore = store.get(prefs);
		store.set(prefs, new PreferenceStore(home.resolve("preferences").toString()));
		cleanup(() -> store.set(prefs, userStore));

		DlgMain main = mainWindow();
		for (IAction a : viewPanels())
			a.setChecked(false);
		main.getVMain().setMode(SearchMode.BAPTISM);
		main.getVMain().saveMainPreferences();
		// The window is disposed and forgotten, so the next mainWindow() call builds a fresh one
		// that reads the saved preferences.
		main.getShell().dispose();
		forgetMainWindow();

		VMain v = mainWindow().getVMain();
		assertEquals(SearchMode.BAPTISM, v.getMode());
		// new boolean[4] is all false: every panel stays hidden after the restart.
		assertArrayEquals(new boolean[4], panelsShown(v));
		for (IAction a : viewPanels())
			a.setChecked(true);
		assertArrayEquals(new boolean[] { true, true, true, true }, panelsShown(v));
	}

	@Test
	public void personSearchIntoResults() throws Exception {
		// A base-36 nanoTime suffix keeps the surname unique to this run, so only this test's
		// persons match.
		String surname = "Otsitav" + Long.toString(System.nanoTime(), 36);
		DomPerson a = committedPerson("Anne", surname);
		DomPerson b = committedPerson("Berit", surname);
		DomPerson c = committedPerson("Carl", "Teine" + Long.toString(System.nanoTime(), 36));
		VMain vMain = mainWindow().getVMain();
		vMain.setMode(SearchMode.PERSON);
		VSearchComposite search = vMain.getSearchComposite();
		VResult persons = vMain.getResultComposite().getResult(SearchMode.PERSON);

		searchPersons(search, surname);
		assertEquals(Set.of(a.getId(), b.getId()), ids(persons.getResults()));

		// add the other surname, then subtract the first one
		Text txtSurname = get(search.vPersonSearchSimple, "txtSurename");
		txtSurname.setText(c.getLastName());
		// KeepExisting adds the new matches to the rows shown: {a, b} plus {c} gives three rows.
		search(search, ResultMode.KeepExisting);
		assertEquals(Set.of(a.getId(), b.getId(), c.getId()), ids(persons.getResults()));
		txtSurname.setText(a.getLastName());
		search(search, ResultMode.Subtract);
		assertEquals(Set.of(b.getId(), c.getId()), ids(persons.getResults()));
		txtSurname.setText(b.getLastName());
		search(search, ResultMode.IntersectExisting);
		assertEquals(Set.of(b.getId()), ids(persons.getResults()));
	}

	@Test
	public void resultRowOnPreviewCard() throws Exception {
		String surname = "Kaart" + Long.toString(System.nanoTime(), 36);
		DomPerson a = committedPerson("Kadri", surname);
		VMain vMain = mainWindow().getVMain();
		vMain.setMode(SearchMode.PERSON);
		searchPersons(vMain.getSearchComposite(), a.getLastName());
		VResult persons = vMain.getResultComposite().getResult(SearchMode.PERSON);
		// The surname is unique, so row 0 is the only result row.
		persons.getTblResult().select(0);

		Event e = new Event();
		e.widget = persons.getTblResult();
		// A double-click on the result table opens the selected person on a preview tab titled
		// with the last name.
		vMain.mouseDoubleClick(new MouseEvent(e));

		TabFolder tabs = get(vMain.getPreviewComposite(), "tbfPreview");
		assertEquals(1, tabs.getItemCount());
		assertEquals(a.getLastName(), tabs.getItem(0).getText());
		// The tab's control is a ScrolledComposite whose content is the preview card.
		VPersonPreview card = (VPersonPreview) ((ScrolledComposite) tabs.getItem(0).getControl()).getContent();
		assertEquals(a.getId(), card.getObjectID().intValue());
	}
}
