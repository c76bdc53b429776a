/*
 * Builds a setup dialog for the members-by-age report around a VMembersByAgeReportSetup view.
 * createDialogArea creates the view, gives it the caller's title as the report title, loads its
 * data from the database inside a progress runnable and refreshes it afterwards. The ReportSetup
 * methods forward parameters and constraints to the view. Report ordering is not supported:
 * getReportOrder returns null and setReportOrder ignores its input. configureShell shows the
 * caller's title, but createContents later replaces the shell text with a resource string.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.report.report.ReportSetup;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMembersByAgeReportSetup;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Liikmete vanuse järgi aruande seadistamise dialoog
 */
public class DlgMembersByAgeReportSetup extends OKCancelDialog implements ReportSetup {

	private static final Logger logger = LogManager.getLogger(DlgPersonGroup.class);

	private static final int MIN_WIDTH = 400;
	private static final int MIN_HEIGHT = 270;

	/**
	 * Set once in the constructor; used both as the initial shell text and as the report title
	 * inside the view.
	 */
	private final String title;

	private VMembersByAgeReportSetup vwReportSetup;

	public DlgMembersByAgeReportSetup(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	@Override
	public Control createContents(Composite parent) {
		// The dialog area, and so vwReportSetup, is built inside this super call, before the title
		// and minimum size are set.
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgMembersByAgeReportSetup"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		return panel;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		// The cast assumes the superclass area uses a GridLayout; a single column with zero
		// margins lets the view fill the panel to its edges.
		GridLayout layout = (GridLayout)panel.getLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		vwReportSetup = new VMembersByAgeReportSetup(panel);
		vwReportSetup.setLayoutData(new GridData(GridData.FILL_BOTH));
		vwReportSetup.setReportTitle(title);

		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				try {
					// On an SQLException the monitor is still marked done before the error goes to
					// SwtExceptionHandler, so progress ends either way.
					vwReportSetup.load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);

		// Runs after Operation.run returns, redrawing the view with whatever the load read.
		vwReportSetup.refresh();
		return panel;
	}

	@Override
	public Map<String, Object> getReportParameters() {
		// Forwarded to the view, so this is meaningful only after createDialogArea has created it.
		return vwReportSetup.getReportParameters();
	}

	@Override
	public List<DomReportField> getReportOrder() {
		// Returns null: this dialog offers no report field order.
		return null;
	}

	@Override
	public void setReportOrder(List<DomReportField> fields) {
		
	}

	@Override
	public Map<String, Object> getReportConstraints() {
		// Forwarded to the view like the parameters.
		return vwReportSetup.getReportConstraints();
	}

}
