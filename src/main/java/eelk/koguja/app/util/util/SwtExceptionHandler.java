package eelk.koguja.app.util.util;

import eelk.koguja.lib.util.iExceptionHandler;

import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Exception handler of the GUI: logs the exception with the caller's logger and
 * shows the message in an error dialog. May be called from any thread; the
 * dialog is always shown in the UI thread.
 */
public class SwtExceptionHandler implements iExceptionHandler {
	private static SwtExceptionHandler instance;

	private SwtExceptionHandler() {
	}

	/**
	 * @return the single instance of the handler
	 */
	public static synchronized SwtExceptionHandler instance() {
		if (instance == null)
			instance = new SwtExceptionHandler();
		return instance;
	}

	/**
	 * Logs the exception and shows the message (a cancelled query is only logged).
	 *
	 * @see eelk.koguja.lib.util.iExceptionHandler#handleException(Throwable, Logger, iExceptionHandler, String, Object...)
	 */
	@Override
	public void Ex(Throwable t, Logger logger, String message, Object... arguments) {
		iExceptionHandler.handleException(t, logger, this, message, arguments);
	}

	/**
	 * Shows the message in an error dialog over the active shell.
	 */
	@Override
	public void showMessage(final String message) {
		Display display = Display.getCurrent();
		if (display != null) {
			GuiUtil.errorDialog(display.getActiveShell(), message);
			return;
		}
		final Display uiDisplay = Display.getDefault();
		uiDisplay.syncExec(new Runnable() {
			@Override
			public void run() {
				GuiUtil.errorDialog(uiDisplay.getActiveShell(), message);
			}
		});
	}
}
