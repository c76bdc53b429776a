/*
 * Loads and saves the VPersonGroup view's data for one person id inside an OK/Cancel dialog.
 * createDialogArea builds the view, gives it the id, loads it through Operation.run and refreshes
 * it. okPressed collects the form, saves it the same way, and hands over to the inherited OK
 * handling only once the save has completed.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VPersonGroup;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DlgPersonGroup extends OKCancelDialog {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LogManager.getLogger(DlgPersonGroup.class);
	
	// the minimum preferred dialog width
	private static final int MIN_WIDTH = 500;
	// the minimum preferred dialog height
	private static final int MIN_HEIGHT = 350;
	
	// the person group view instance
	private VPersonGroup vwPersonGroup;
	// the person id
	private final int personId;
	
	public DlgPersonGroup(IShellProvider parentShell, int personId) {
		super(parentShell);
		this.personId = personId;
	}

	@Override
	public Control createContents(Composite parent) {
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgPersonGroup"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		return panel;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		// The cast relies on the base dialog area using a GridLayout, and the zero margins let the
		// single view fill that area.
		GridLayout layout = (GridLayout)panel.getLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		vwPersonGroup = new VPersonGroup(panel);
		vwPersonGroup.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		vwPersonGroup.setObjectID(personId);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					vwPersonGroup.load(monitor);
					monitor.done();
				} catch(SQLException e) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}		
		};
		Operation.run(getShell(), true, runnable);
		vwPersonGroup.refresh();
		
		return panel;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	public void okPressed() {
		// A form that collect rejects is neither saved nor closed.
		if(!vwPersonGroup.collect()) return;
		// A one-element array is used so the anonymous runnable can report back to this method; it
		// stays false unless save returns normally.
		final boolean[] saved = { false };
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					vwPersonGroup.save(monitor);
					saved[0] = true;
					monitor.done();
				} catch(SQLException e) {
					// On an SQL error the failure is reported with no rollback done here, and the
					// dialog stays open because saved remains false.
					monitor.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Save"));
				}
			}		
		};
		Operation.run(getShell(), true, runnable);
		if(!saved[0]) return;
		super.okPressed();
	}
}
