package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VPersonAttributes;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows person attributes, loaded once while its contents are built.
 */
public class DlgPersonAttributes extends Dialog {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LogManager.getLogger(DlgPersonAttributes.class);
	
	// the minimum preferred dialog width
	private static final int MIN_WIDTH = 460;
	// the minimum preferred dialog height
	private static final int MIN_HEIGHT = 500;
	
	// the person attributes view instance
	private VPersonAttributes vwPersonAttributes;
	
	/**
	 * Constructs a PersonAttributes dialog instance
	 * 
	 * @param parentShell the parent shell, or null to create a top-level shell
	 */
	public DlgPersonAttributes(Shell parentShell) {
		super(parentShell);
		// modeless, closable and resizable dialog
		this.setShellStyle(SWT.MODELESS | SWT.CLOSE | SWT.RESIZE);
	}
	
	/**
	 * Constructs a PersonAttributes dialog instance
	 * 
	 * @param parent the parent shell provider
	 */
	public DlgPersonAttributes(IShellProvider parent) {
		super(parent);
	}

	@Override
	public Control createContents(Composite parent) {
		getShell().setText(Resources.getString("DlgPersonAttributes"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		// createContents is overridden without calling super, so there is no dialog area or button
		// bar. The view goes straight into the shell, and the dialog is closed from the shell.
		vwPersonAttributes = new VPersonAttributes(parent, SWT.NONE);
		vwPersonAttributes.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				// UNKNOWN gives an indeterminate progress indicator because the amount of work is
				// not known in advance.
				monitor.beginTask(Resources.getString("Msg.LoadingGroupNames"), IProgressMonitor.UNKNOWN);
				try {
					vwPersonAttributes.load(monitor);
					monitor.done();
				} catch(SQLException e) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, runnable);
		// Refresh runs even after a failed load, so the view always shows what was loaded.
		vwPersonAttributes.refresh();
		return parent;
	}

	protected Image getImage() {
		return null;
	}
}
