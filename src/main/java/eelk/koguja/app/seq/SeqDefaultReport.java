/*
 * Runs a report over chosen records through a setup dialog of title and sort fields.
 * configureAndShowDlgSetup builds the dialog from getReportFields, keeps it in dlgSetup, creates
 * it, loads the stored order fields and then opens it, giving SeqProceeded on OK and SeqCancelled
 * otherwise. savePreferences saves the order fields after whatever the base class saves. The
 * nested dialog hands parameters and sort order to and from its VSeqReportSetup view.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.OKCancelDialog;
import eelk.koguja.app.report.report.ReportSetup;
import eelk.koguja.app.view.VSeqReportSetup;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * base class of the reports over chosen records: the setup dialog asks for the
 * report title and up to three sort fields, both kept in the preferences
 */
public abstract class SeqDefaultReport extends SeqReport {

    /**
     * constructor
     */
    public SeqDefaultReport(Shell parent, String title, List<Result> results) {
        super(parent, title, results);
    }

    /**
     * constructor
     */
    public SeqDefaultReport(Shell parent, String title, List<Result> results, boolean configure) {
        super(parent, title, results, configure);
    }

    /** {@inheritDoc} */
    @Override
    protected SeqResult configureAndShowDlgSetup() {
        DlgSeqReportSetup dlg = new DlgSeqReportSetup(parent, this.title, this.getReportFields());
        this.dlgSetup = dlg;
        // create() runs createDialogArea, which makes the view that every ReportSetup method of
        // the dialog uses; until then vwReportSetup is null, so loading the order must come after
        // this call.
        dlg.create();
        this.loadReporOrderFields();
        // Any other close of the dialog, such as the window's close button, cancels the sequence.
        if (dlg.open() != IDialogConstants.OK_ID) {
            return SeqResult.SeqCancelled;
        }
        return SeqResult.SeqProceeded;
    }

    /** {@inheritDoc} */
    @Override
    protected void savePreferences() {
        super.savePreferences();
        this.saveReportOrderFields();
    }

    /**
     * setup dialog of the report: title and sort order
     */
    private static class DlgSeqReportSetup extends OKCancelDialog implements ReportSetup {
        private static final int MIN_WIDTH = 400;
        private static final int MIN_HEIGHT = 270;

        private final String title;
        private final List<DomReportField> fields;
        private VSeqReportSetup vwReportSetup;

        DlgSeqReportSetup(Shell parentShell, String title, List<DomReportField> fields) {
            super(parentShell);
            this.title = title;
            this.fields = fields;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(Resources.getString("DlgSeqReportSetup"));
            // Keeps the shell from shrinking below 400 by 270 pixels.
            newShell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite panel = (Composite) super.createDialogArea(parent);
            // The cast takes the dialog area to use a GridLayout; one column without margins lets
            // the view fill the whole area.
            GridLayout layout = (GridLayout) panel.getLayout();
            layout.numColumns = 1;
            layout.marginHeight = 0;
            layout.marginWidth = 0;

            vwReportSetup = new VSeqReportSetup(panel);
            vwReportSetup.setLayoutData(new GridData(GridData.FILL_BOTH));
            vwReportSetup.setOrderableFields(fields);
            vwReportSetup.setReportTitle(title);
            return panel;
        }

        @Override
        public Map<String, Object> getReportParameters() {
            return vwReportSetup.getReportParameters();
        }

        @Override
        public List<DomReportField> getReportOrder() {
            return vwReportSetup.getOrderFields();
        }

        @Override
        public void setReportOrder(List<DomReportField> order) {
            vwReportSetup.setOrderFields(order);
        }

        @Override
        public Map<String, Object> getReportConstraints() {
            // The dialog asks for no constraints, so it returns null.
            return null;
        }
    }
}
