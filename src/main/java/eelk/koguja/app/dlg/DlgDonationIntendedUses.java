package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VDonationIntendedUses;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The donation intended uses configuration dialog.
 */
public class DlgDonationIntendedUses extends OKCancelDialog {

    private static final Logger logger = LogManager.getLogger(DlgDonationIntendedUses.class);

    /** The minimum width of this dialog. */
    private static final int MIN_WIDTH = 400;

    /** The minimum height of this dialog. */
    private static final int MIN_HEIGHT = 250;

    private VDonationIntendedUses vwDonationIntendedUses;

    public DlgDonationIntendedUses(Shell parentShell) {
        super(parentShell);
    }

    public DlgDonationIntendedUses(IShellProvider parent) {
        super(parent);
    }

    /**
     * Creates the dialog contents. First the dialog area is created then everything else.
     * The creation of the donations intended uses table happens here so that it shows up the first
     * time the dialog is opened.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    public Control createContents(Composite parent) {
        // The base createContents is not called. The dialog area is built straight into parent
        // here.
        getShell().setText(Resources.getString("DlgDonationIntendedUses"));
        getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        createDialogArea(parent);

        // The list is loaded before the dialog first shows, so it is populated on the first open.
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                p.beginTask(Resources.getString("Msg.LoadingDonationIntendedUses"), IProgressMonitor.UNKNOWN);
                try {
                    vwDonationIntendedUses.load(p);
                    p.done();
                }
                catch (SQLException e) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
                }
            }
        };

        Operation.run(getShell(), true, r);
        vwDonationIntendedUses.refresh();
        // The parent itself is returned as the contents control.
        return parent;
    }

    /**
     * Creates and lays out the contents of the dialog.
     *
     * @param parent The parent composite
     * @return The created Control.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The view goes directly into parent, with no intermediate panel.
        vwDonationIntendedUses = new VDonationIntendedUses(parent, SWT.NONE);
        vwDonationIntendedUses.setLayoutData(new GridData(GridData.FILL_BOTH));
        return parent;
    }
}
