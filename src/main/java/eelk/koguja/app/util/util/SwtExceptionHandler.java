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
	private static final SwtExceptionHandler instance = new SwtExceptionHandler();

	private SwtExceptionHandler() {
	}

	/**
	 * @return the single instance of the handler
	 */
	public static SwtExceptionHandler instance() {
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
		final Display display = Display.getDefault();
		display.syncExec(() -> GuiUtil.errorDialog(display.getActiveShell(), message));
	}
}
