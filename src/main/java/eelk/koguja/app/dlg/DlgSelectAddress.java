/*
 * Address selection dialog that loads its VSelectAddress view before showing itself. open runs
 * load, which passes a progress runnable to Operation.run, and the dialog only opens when loading
 * succeeds; otherwise open returns CANCEL without showing anything. The loadSucceeded flag is
 * shared between load and its runnable: it is set true first and cleared by either failure branch.
 * Callers reach the chosen address through getView.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VSelectAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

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
 * Dialog for selecting address.
 * 
 */
public class DlgSelectAddress extends OKCancelIconDialog {
    public static final Logger logger = LogManager.getLogger(DlgSelectAddress.class);

    private VSelectAddress vwSelectAddress;
    /**
     * Written inside the anonymous runnable, which cannot assign captured locals, so the result is
     * kept in a field.
     */
    private boolean loadSucceeded;

    /**
     * Shell based constructor.
     * 
     * @param shell
     *            The shell.
     */
    public DlgSelectAddress(Shell shell) {
        super(shell);
    }

    public VSelectAddress getView() {
        return vwSelectAddress;
    }

    /**
     * Open selection dialog.
     * 
     * @see org.eclipse.jface.window.Window#open()
     */
    @Override
    public int open() {
        // load dereferences vwSelectAddress, which is only assigned in createDialogArea, so the
        // dialog contents must already exist when open is called.
        return load() ? super.open() : CANCEL;
    }

    /**
     * Get dialog contents.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Control createContents(Composite parent) {
        Composite panel = (Composite) super.createContents(parent);
        getShell().setMinimumSize(300, 300);
        getShell().setText(Resources.getString("DlgSelectAddress"));
        return panel;
    }

    /**
     * Create the address selection panel.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // One column with equal widths. This override does not call the superclass
        // createDialogArea, so the icon label that method adds is not created here.
        parent.setLayout(new GridLayout(1, true));

        vwSelectAddress = new VSelectAddress(parent);
        vwSelectAddress.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));

        return parent;
    }

    private boolean load() {
        loadSucceeded = true;

        IRunnableWithProgress run = new IRunnableWithProgress() {
            public void run(IProgressMonitor p) throws InvocationTargetException,
                    InterruptedException {
                try {
                    // UNKNOWN makes the progress indeterminate.
                    p.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
                    vwSelectAddress.load(p);
                    p.done();
                } catch (SQLException ex) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(ex, logger,
                            Resources.getErrString("Load"));
                    loadSucceeded = false;
                } catch (ObjectNotFound ex) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(ex, logger,
                            Resources.getErrString("ObjectNotFound"));
                    loadSucceeded = false;
                }
            }
        };

        Operation.run(getShell(), true, run);
        // Refreshes even after a failed load, although open then returns CANCEL.
        vwSelectAddress.refresh();
        return loadSucceeded;
    }
}
