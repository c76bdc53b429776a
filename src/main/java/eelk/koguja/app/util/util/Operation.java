package eelk.koguja.app.util.util;

import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs a long operation (mostly database work) while showing a progress dialog.
 */
public class Operation {
	private static final Logger logger = LogManager.getLogger(Operation.class);

	/**
	 * Runs the runnable in a progress dialog. The user may cancel it; the runnable
	 * sees that through {@link org.eclipse.core.runtime.IProgressMonitor#isCanceled()}.
	 *
	 * @param shell    parent shell of the progress dialog
	 * @param fork     true to run the runnable in a separate thread, false to run it in the UI thread
	 * @param runnable the operation
	 */
	public static void run(Shell shell, boolean fork, IRunnableWithProgress runnable) {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(Resources.getGenString("ProjectName"));
			}

			@Override
			protected void createCancelButton(Composite parent) {
				super.createCancelButton(parent);
				getButton(IDialogConstants.CANCEL_ID).setText(Resources.getGenString("Cancel"));
			}
		};
		try {
			dialog.run(fork, true, runnable);
		} catch (InvocationTargetException e) {
			SwtExceptionHandler.instance().Ex(e.getTargetException(), logger, Resources.getErrString("Err"));
		} catch (InterruptedException e) {
			logger.info("Operation cancelled");
		}
	}
}
