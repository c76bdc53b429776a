/*
 * Edits connection data held by a VConnectionEdit view, loading it before the window is shown and
 * saving it when OK is pressed. open() calls load(), which builds the widgets if needed and runs
 * the view's load through Operation.run with a progress monitor. The dialog is shown only if that
 * load succeeded. okPressed() collects the input from the view, runs the save the same way, and
 * closes the dialog only after a successful save. The two boolean fields carry each runnable's
 * outcome back to the method that started it.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VConnectionEdit;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The connection edit dialog box.
 */
public class DlgConnectionEdit extends OKCancelDialog {

    private static final Logger logger = LogManager.getLogger(DlgConnectionEdit.class);

    /** Minimum width of this dialog. */
    private static final int MIN_WIDTH = 342;

    /** Minimum height of this dialog. */
    private static final int MIN_HEIGHT = 243;

    /**
     * True when save was successful. Used to communicate information between threads.
     */
    private boolean saveSucceeded;

    /**
     * True when load was successful. Used to communicate information between threads.
     */
    private boolean loadSucceeded;

    private VConnectionEdit vwConnectionEdit;

    public DlgConnectionEdit(Shell parentShell) {
        super(parentShell);
    }

    public DlgConnectionEdit(IShellProvider provider) {
        super(provider);
    }

    public VConnectionEdit getView() {
        return vwConnectionEdit;
    }

    @Override
    public int open() {

        // A failed load returns Window.CANCEL without ever showing the window, so the caller sees
        // the same code as a user cancel.
        return load() ? super.open() : Window.CANCEL;

    }

    /**
     * Create dialog contents.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    public Control createContents(Composite parent) {

        Composite panel = (Composite) super.createContents(parent);

        getShell().setText(Resources.getString("DlgEditConnection"));
        getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        return panel;
    }

    /**
     * Saves the connection data.
     */
    @Override
    protected void okPressed() {

        // If the view rejects its input, the dialog stays open and no save is attempted.
        if (!getView().collect()) {
            return;
        }

        Operation.run(getShell(), true, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
                try {
                    p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
                    getView().save(p);
                    p.done();
                    // Set only when save returns without throwing an SQLException.
                    saveSucceeded = true;
                }
                catch (SQLException ex) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
                    saveSucceeded = false;
                }
            }
        });
        // The dialog closes only after a successful save. On failure the error has already been
        // reported, and the user can correct the input and press OK again.
        if (saveSucceeded) {
            super.okPressed();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite panel = (Composite) super.createDialogArea(parent);
        vwConnectionEdit = new VConnectionEdit(panel);
        vwConnectionEdit.setLayoutData(new GridData(GridData.FILL_BOTH));

        return panel;
    }

    private boolean load() {

        // Builds the shell and view on first use, or again after a previous window was disposed,
        // so the view and getShell() exist before the load runs.
        if ((getView() == null) || getView().isDisposed()) {
            create();
        }

        Operation.run(getShell(), true, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
                try {

                    getView().load(p);
                    p.done();
                    loadSucceeded = true;
                }
                catch (Exception ex) {
                    p.done();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
                    loadSucceeded = false;
                }
            }
        });
        // The view is refreshed only after a successful load, so a failed load leaves it as it
        // was.
        if (loadSucceeded) {
            getView().refresh();
        }
        return loadSucceeded;
    }
}
