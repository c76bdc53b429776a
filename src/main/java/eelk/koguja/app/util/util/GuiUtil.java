/*
 * Builds the application's JFace message dialogs from resource keys and offers SWT helpers for the
 * active display and shell, the focused control, clipboard actions and bold "mandatory" fonts.
 * Message texts come from `Resources.getString` and are filled by `MessageFormat`, so `{0}`,
 * `{1}`… take the varargs in order. The public boolean confirmation overloads all funnel into the
 * private variant with No preselected. `doClipboardOp(op)` relies on `findFocusControl`, which
 * starts from `activeShell`.
 */
package eelk.koguja.app.util.util;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.lib.util.MessageResult;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iGuiUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class GuiUtil implements iGuiUtil {

	// selectedButtonIndex: 0 = Yes, 1 = No; anything else falls back to Yes
	private static boolean confirmationDialog(Shell shell, String questionKey, int selectedButtonIndex, Object... arguments) {
		// For example, selectedButtonIndex 5 becomes 0, so Yes is preselected.
		int btnIndex;
		if (selectedButtonIndex != 0 && selectedButtonIndex != 1)
			btnIndex = 0;
		else btnIndex = selectedButtonIndex;
		String parsedInfo = MessageFormat.format(Resources.getString(questionKey), arguments);
		String[] buttonLabels = new String[] {
				Resources.getGenString("Yes"),
				Resources.getGenString("No")   };
		MessageDialog dialog = new MessageDialog(
			shell, 
			Resources.getQuestMsgTitle(),
			null, 
			parsedInfo, 
			MessageDialog.QUESTION, 
			buttonLabels, 
			btnIndex);
		int result = dialog.open();
		// True only when Yes (index 0) was pressed. No, or any other return such as closing the
		// window, gives false.
		return (result == 0) ? true : false;
	}

	/**
	 * Returns the raw index of the pressed button within buttons, so the caller maps indexes to
	 * meaning itself.
	 */
	public static int confirmationDialog(Shell shell, String questionKey, String[] buttons, int selectedButtonIndex, Object... arguments) {		
		int 
			btnIndex = selectedButtonIndex;
		// An index at or past the end of buttons falls back to the first button.
		if (selectedButtonIndex >= buttons.length) btnIndex = 0;
		
		String parsedInfo = MessageFormat.format(Resources.getString(questionKey), arguments);
		MessageDialog dialog = new MessageDialog(
			shell, 
			Resources.getQuestMsgTitle(),
			null, 
			parsedInfo, 
			MessageDialog.QUESTION, 
			buttons, 
			btnIndex);
		return dialog.open();
	}

	public static boolean confirmationDialog(Shell shell, String questionKey) {
		// Passes 1 so No is the default button, which keeps an accidental Enter from confirming.
		return confirmationDialog(shell, questionKey, 1);
	}

	public static boolean confirmationDialog(Shell shell, String questionKey, String s) {
		// s fills `{0}` of the message.
		return confirmationDialog(shell, questionKey, 1, s);
	}

	public static boolean confirmationDialog(Shell shell, String questionKey, String s, Object... arguments) {
		// A null varargs array is replaced by the two arguments s and null.
		if (arguments == null)
			return confirmationDialog(shell, questionKey, 1, s, null);
		// Puts s first so it fills `{0}` and the remaining arguments fill `{1}` onward. For
		// example, s "Ann" with arguments {3} gives {"Ann", 3}.
		Object[] all = new Object[arguments.length + 1];
		all[0] = s;
		System.arraycopy(arguments, 0, all, 1, arguments.length);
		return confirmationDialog(shell, questionKey, 1, all);
	}

	/**
	 * The message key is looked up and formatted with arguments. The dialog has a single OK
	 * button, and the method returns once the user closes it.
	 */
	public static void informationDialog(Shell shell, String messageKey, Object... arguments) {
		String parsedInfo = MessageFormat.format(Resources.getString(messageKey), arguments);
		String[] buttonLabels = new String[] {
				Resources.getGenString("OK")   };
		MessageDialog dialog = new MessageDialog(
			shell, 
			Resources.getInfoMsgTitle(),
			null, 
			parsedInfo, 
			MessageDialog.INFORMATION, 
			buttonLabels, 
			0); // set the default selected button to OK
		dialog.open();
	}

	/**
	 * Takes literal message text rather than a resource key, so the text is shown without
	 * `MessageFormat`.
	 */
	public static void errorDialog(Shell shell, String message) {
		String[] buttonLabels = new String[] {
				Resources.getGenString("OK")   };
		MessageDialog dialog = new MessageDialog(
			shell, 
			Resources.getErrMsgTitle(),
			null, 
			message, 
			MessageDialog.ERROR, 
			buttonLabels, 
			0); // set the default selected button to OK
		dialog.open();
	}

	public static void errorDialog(String msg) {
		// The display is taken from the main dialog's shell, so this overload can be called from a
		// non-UI thread.
		Display d = DlgMain.instance().getShell().getDisplay();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				errorDialog(d.getActiveShell(), msg);
			}
		};
		// `syncExec` runs the dialog on the UI thread and blocks the caller until the dialog is
		// closed.
		d.syncExec(r);
	}
	
	public static MessageResult warningDialog(Shell shell, String messageKey, Object... arguments) {
		String parsedInfo = MessageFormat.format(Resources.getString(messageKey), arguments);
		String[] buttonLabels = new String[] {
				Resources.getGenString("Yes"),
				Resources.getGenString("No"),
				Resources.getGenString("Cancel") };
		MessageDialog dialog = new MessageDialog(
			shell, 
			Resources.getInfoMsgTitle(),
			null, 
			parsedInfo, 
			MessageDialog.WARNING, 
			buttonLabels, 
			0); // set the default selected button to Yes
		
		// Maps the button index to a result. Any index outside 0–2, such as a window closed
		// without a button, yields `None`.
		switch (dialog.open()) {
		case 0 : return MessageResult.Yes;
		case 1 : return MessageResult.No;
		case 2 : return MessageResult.Cancel;
		default: return MessageResult.None;
		}
	}
	
	/**
	 * Actions the `doClipboardOp` overloads apply to the focused or given widget.
	 */
	public enum ClipboardOp {
		Cut, Copy, Paste, SelectAll, Clear
	}
	
	public static Shell activeShell() {
		Display d = activeDisplay();
		Shell s = d.getActiveShell();
		// With no active shell, a new top-level shell is returned so callers always get a parent
		// for dialogs.
		if (s == null) s = new Shell();
		return s;
	}
	
	public static Display activeDisplay() {
		Display d = Display.getCurrent();
		// `Display.getCurrent` is null off a UI thread, and a new `Display` is then created bound
		// to the calling thread.
		if (d == null) d = new Display();
		return d;
	}
	
	/**
	 * Returns an {@link Executor} for running tasks. On Apple OS X the non-blocking main queue executor of
	 * com.apple.concurrent.Dispatch is used when available; otherwise a new single-thread executor is returned.
	 */
	public static Executor SwtDisplayExecutor() {
		// Any `os.name` containing "Mac" takes the reflective path.
		boolean isAppleOSX = System.getProperty("os.name").contains("Mac");
		if (isAppleOSX) {
		    // Attempt to locate the private API
		    try {
		        Class<?> comAppleConcurrentDispatch = Class.forName("com.apple.concurrent.Dispatch");
		        Method getInstance = comAppleConcurrentDispatch.getMethod("getInstance", (Class[]) null);
		        // `getInstance` is static, hence the null receiver.
		        Object dispatchInstance = getInstance.invoke(null, (Object[]) null);
		        Method getNonBlockingMainQueueExecutor = dispatchInstance.getClass().getMethod("getNonBlockingMainQueueExecutor", (Class[]) null);
		        return (Executor) getNonBlockingMainQueueExecutor.invoke(dispatchInstance, (Object[]) null);
		    }
		    catch (Exception ex) {
		        // On any reflection failure the trace is printed and the single-thread executor
		        // below is used instead.
		        ex.printStackTrace();
		    }
		    return Executors.newSingleThreadExecutor();
		}
		return Executors.newSingleThreadExecutor();
	}
	
	public static Control findFocusControl() {
		Shell s = activeShell();
		return findFocusControl(s);
	}

	/**
	 * Depth-first search of w's children. It returns the first control that reports focus,
	 * descends into a child composite only when that child itself lacks focus, and returns null
	 * when nothing inside w has focus.
	 */
	public static Control findFocusControl(Composite w) {
		if (w == null) return null;
		Control[] s = w.getChildren();
		for (int i = 0; i < s.length; i++) {
			if (s[i].isFocusControl())
				return s[i];
			else if (s[i] instanceof Composite) {
				Control t = findFocusControl((Composite) s[i]);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Returns whether the operation was applied. A focused `Text` takes every operation, a `Table`
	 * only `SelectAll`, and anything else returns false so the caller can handle it.
	 */
	public static boolean doClipboardOp(ClipboardOp op) {
		if (op == null) return false;
		Control c = findFocusControl();
		if (c == null) return false;
		if (c instanceof Text) {
			doClipboardOp(op, (Text) c);
			return true;
		} else if (c instanceof Table && op == ClipboardOp.SelectAll) {
			((Table)c).selectAll();
			return true;
		} else
			return false;
	}
	
	public static void doClipboardOp(ClipboardOp op, Text t) {
		if (op == null || t == null) return;
		if (op == ClipboardOp.Cut) 				t.cut();
		else if (op == ClipboardOp.Copy) 		t.copy();
		else if (op == ClipboardOp.Paste)		t.paste();
		else if (op == ClipboardOp.SelectAll) 	t.selectAll();
		else if (op == ClipboardOp.Clear)		t.setText("");
	}

	/**
	 * `SelectAll` has no branch here, so for a `Combo` it does nothing.
	 */
	public static void doClipboardOp(ClipboardOp op, Combo t) {
		if (op == null || t == null) return;
		if (op == ClipboardOp.Cut) 				t.cut();
		else if (op == ClipboardOp.Copy) 		t.copy();
		else if (op == ClipboardOp.Paste)		t.paste();
		else if (op == ClipboardOp.Clear)		t.setText("");
	}
	
	public static boolean focusFirst(Composite c) {
		if (c == null) return false;
		// The tab list gives the keyboard traversal order, so focus goes to the first control a
		// user would tab to.
		Control[] t = c.getTabList();
		if (t == null || t.length == 0) return false;
		t[0].setFocus();
		return true;
	}

	public static void displayAsMandatory(Control ctrl) {
		// Only the first `FontData` entry is used, keeping its name and height and forcing bold.
		FontData fd = ctrl.getFont().getFontData()[0];
		ctrl.setFont(new Font(ctrl.getDisplay(), fd.getName(), fd.getHeight(), SWT.BOLD));
		// The bold `Font` is created here, so it is disposed with the control. Otherwise each call
		// would leave an operating-system font resource behind.
		ctrl.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) { ((Control)e.getSource()).getFont().dispose(); }});
	}
	
}
