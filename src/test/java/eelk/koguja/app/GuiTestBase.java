package eelk.koguja.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.DbTestBase;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the GUI tests: a session as in {@link DbTestBase}, the program's strings, a parent shell,
 * and an answering machine for the modal dialogs the program opens (comment, questions, messages):
 * each expected dialog is answered by the action given with {@link #expect(Predicate, Consumer)};
 * any other dialog is closed and fails the test.
 */
public abstract class GuiTestBase extends DbTestBase {

	protected static Display display;
	protected Shell shell;

	/**
	 * Kept in step with expectedAction: expect adds to both and poll removes from both.
	 */
	private final Deque<Predicate<Shell>> expectedWhich = new ArrayDeque<>();
	private final Deque<Consumer<Shell>> expectedAction = new ArrayDeque<>();
	private final List<String> unexpected = new ArrayList<>();
	/**
	 * poll runs again and again while a dialog is open, so each shell is handled only once.
	 */
	private final Set<Shell> seen = new HashSet<>();
	/**
	 * Matched against a shell's data, which for a JFace window is the window itself.
	 */
	private final Set<Object> own = new HashSet<>();
	private boolean polling;
	private final List<Cleanup> cleanups = new ArrayList<>();

	/** Removal of a committed test record. */
	protected interface Cleanup {
		void run() throws Exception;
	}

	@BeforeAll
	public static void loadResources() {
		Resources.loadResources();
		display = Display.getDefault();
	}

	@BeforeEach
	public void openShell() {
		shell = new Shell(display);
		polling = true;
		// Runs in the UI thread. A modal dialog's event loop keeps running timers, so dialogs are
		// answered while open() is blocking.
		display.timerExec(50, this::poll);
	}

	@AfterEach
	public void closeShell() {
		// Stops the timer chain before the shells are disposed.
		polling = false;
		for (Shell s : display.getShells()) {
			s.dispose();
		}
		// Runs after disposal, so that the disposed views are the listeners that get removed.
		forgetMainWindow();
		// Drops the test's uncommitted changes first, so the cleanups run on a clean transaction.
		Session.rollback();
		// Each cleanup is committed on its own, so one that fails does not undo the others.
		for (int i = cleanups.size() - 1; i >= 0; i--) {
			try {
				cleanups.get(i).run();
				Session.connection().commit();
			} catch (Exception e) {
				// already removed by the test
				Session.rollback();
			}
		}
		// These checks come after the cleanups, so a failing check still leaves the database
		// cleaned up.
		assertTrue(unexpected.isEmpty(), "unexpected dialogs: " + unexpected);
		assertTrue(expectedWhich.isEmpty(), expectedWhich.size() + " expected dialog(s) did not open");
	}

	/** The program's main window with its data loaded, as after the login. */
	protected static DlgMain mainWindow() {
		DlgMain main = DlgMain.instance();
		main.create();
		// loadInitialData is not public, so it is called through reflection.
		call(main, "loadInitialData");
		return main;
	}

	/**
	 * The program has one main window for its whole run: a test's main window is forgotten after the test,
	 * with its views that listen for the business object events.
	 */
	protected static void forgetMainWindow() {
		Field instance = field(DlgMain.class, "instance");
		Field listeners = field(BusinessObjectEventFactory.class, "listeners");
		try {
			// Both fields are static, so they take a null target. A later mainWindow() starts from
			// an empty instance.
			instance.set(null, null);
			((List<?>) listeners.get(null)).removeIf(l -> l instanceof Widget && ((Widget) l).isDisposed());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Commits the test's setup, as the program commits its saves. */
	protected static void commit() throws SQLException {
		Session.connection().commit();
	}

	/** Removes a committed record after the test (in reverse order). */
	protected void cleanup(Cleanup c) {
		cleanups.add(c);
	}

	/** The dialog is opened by the test itself (not blocking) and is not answered. */
	protected <W extends Window> W own(W window) {
		own.add(window);
		// Without blocking, open() returns to the test instead of running its own event loop.
		window.setBlockOnOpen(false);
		return window;
	}

	/** Answers the next dialog, which must match, with the action. */
	protected void expect(Predicate<Shell> which, Consumer<Shell> action) {
		expectedWhich.add(which);
		expectedAction.add(action);
	}

	/** Answers the next dialog, a JFace window of the class, with the action. */
	protected void expectDialog(Class<?> cls, Consumer<Shell> action) {
		expect(s -> cls.isInstance(s.getData()), action);
	}

	/** Answers the next message dialog, showing the text of the key, by pressing the button. */
	protected void expectMessage(String key, String buttonGenKey) {
		String text = Resources.getString(key);
		// The text is matched only up to its first placeholder, because the values are filled in
		// at run time. For example, "Delete {0}?" is matched as "Delete".
		int brace = text.indexOf('{');
		String start = (brace >= 0 ? text.substring(0, brace) : text).trim();
		expect(s -> texts(s).contains(start), s -> press(s, Resources.getGenString(buttonGenKey)));
	}

	private void poll() {
		if (!polling || display.isDisposed()) return;
		// Rescheduled before any action runs, because an action that opens a blocking dialog would
		// otherwise stop the polling.
		display.timerExec(50, this::poll);
		for (Shell s : display.getShells()) {
			if (s.isDisposed() || !s.isVisible() || s == shell || seen.contains(s)) continue;
			Object data = s.getData();
			// These shells are neither answered nor counted as unexpected.
			if (data instanceof ProgressMonitorDialog || own.contains(data)) continue;
			seen.add(s);
			Predicate<Shell> which = expectedWhich.peek();
			// Only the head of the queue is tried, so dialogs must open in the order they were
			// expected.
			if (which != null && which.test(s)) {
				expectedWhich.poll();
				expectedAction.poll().accept(s);
			} else {
				unexpected.add(s.getText() + ": " + texts(s));
				// Closing lets the blocking open() return, so the test can go on and then fail in
				// closeShell.
				s.close();
			}
		}
	}

	/** The texts of the labels in the shell. */
	protected static String texts(Composite c) {
		StringBuilder sb = new StringBuilder();
		for (Control child : c.getChildren()) {
			// Collects label texts from nested composites depth-first, each followed by a space.
			if (child instanceof Label) sb.append(((Label) child).getText()).append(' ');
			if (child instanceof Composite) sb.append(texts((Composite) child));
		}
		return sb.toString();
	}

	/** Presses the button with the text in the composite. */
	protected static void press(Composite c, String text) {
		Button b = find(c, text);
		assertTrue(b != null, "no button " + text);
		click(b);
	}

	/** Clicks the button: a check box is ticked, a radio button is chosen among its siblings. */
	protected static void click(Button b) {
		// setSelection does not clear the other radio buttons, so this clears them to act like a
		// real click.
		if ((b.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : b.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(false);
				}
			}
		}
		if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
			b.setSelection(true);
		}
		// The event carries only default fields, and sending it does not change the selection, so
		// the state is set above.
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static Button find(Composite c, String text) {
		for (Control child : c.getChildren()) {
			// Depth-first, so the first button found with that text wins.
			if (child instanceof Button && text.equals(((Button) child).getText())) return (Button) child;
			if (child instanceof Composite) {
				Button b = find((Composite) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The first control of the class in the composite. */
	protected static <C extends Control> C first(Composite c, Class<C> cls) {
		for (Control child : c.getChildren()) {
			if (cls.isInstance(child)) return cls.cast(child);
			if (child instanceof Composite) {
				C found = first((Composite) child, cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A private field of the object (the views keep their controls there). */
	@SuppressWarnings("unchecked")
	protected static <T> T get(Object o, String name) {
		try {
			// Searches from the object's class upward, so a field in a subclass hides one with the
			// same name in a superclass.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(o);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no field " + name);
	}

	/** Calls a non-public method of the object. */
	protected static Object call(Object o, String name, Object... args) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// Matches only by name and number of arguments, so the first overload found
					// with that count is called. An exception thrown by the method arrives wrapped
					// in IllegalStateException.
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return m.invoke(o, args);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no method " + name);
	}
}
