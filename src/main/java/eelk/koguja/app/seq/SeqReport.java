/*
 * Runs a report end to end for a set of search results. exec optionally shows the subclass's setup
 * dialog and saves preferences. Then, inside a progress operation, it turns the result ids plus
 * any dialog constraints into a data source through the subclass's doQuery, and hands that with
 * the parameters to ReportManager. Subclasses supply the report path, the sortable fields, the
 * dialog and the query. The report title and sort order are kept in the preference store under
 * keys built from the report file's base name, so each report keeps its own settings. When the
 * dialog is enabled, dlgSetup must be non-null, because saving preferences and building
 * constraints use it without a check.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.app.report.report.ReportManager;
import eelk.koguja.app.report.report.ReportSetup;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * base class for all default report sequences
 */
public abstract class SeqReport extends Sequence {
    private static final Logger logger = LogManager.getLogger(SeqReport.class);
    /**
     * Preference key for the user's own report title. Instance initializers run after
     * super(parent) but before the constructor body, and they reach getReportPath through
     * getReportName. So subclasses must return the path without relying on their own fields, which
     * are not yet initialized at that point.
     */
    private final String REPORT_TITLE = "report."+getReportName()+".title";

    /**
     * Numbered keys for the saved sort order; String.format fills in a 1-based position, giving
     * report.<base name>.sort1, sort2 and so on.
     */
    private final String REPORT_SORT_N = "report."+getReportName()+".sort%d";
    private final String REPORT_ASC_N = "report."+getReportName()+".asc%d";

    /**
     * Set by subclasses; exec and getReportParameters accept null here and fall back to the plain
     * title and no sort order.
     */
    protected ReportSetup dlgSetup;
    /**
     * Written by the progress runnable; a null value after the operation tells exec that no report
     * should be started.
     */
    protected JRDataSource dataSource;

    protected final String title;
    private final boolean showConfigureDlg;
    private final List<Result> results;

    /**
     * constructor
     */
    public SeqReport(Shell parent, String title, List<Result> results) {
        // Delegates with the setup dialog enabled.
        this(parent, title, results, true);
    }

    /**
     * constructor
     */
    public SeqReport(Shell parent, String title, List<Result> results, boolean configure) {
        super(parent);
        // A stored title replaces the one passed in, but only if the key exists and the stored
        // string passes the Util.c check.
        if (Preferences.getStore().contains(REPORT_TITLE) && Util.c(Preferences.getStore().getString(REPORT_TITLE)) != null) {
            this.title = Preferences.getStore().getString(REPORT_TITLE);
        } else {
            this.title = title;
        }
        this.results = results;
        this.showConfigureDlg = configure;
    }

    // unique report name
    protected String getReportName() {
        return Util.getBaseFilename(this.getReportPath());
    }

    /** {@inheritDoc} */
    @Override
    protected SeqResult exec() {
        // configure and show report configure dialog
        SeqResult seqResult = SeqResult.SeqProceeded;

        // The assignment keeps the dialog's result, so any outcome other than SeqProceeded is
        // returned unchanged and nothing is queried or saved.
        if (this.showConfigureDlg && (seqResult = this.configureAndShowDlgSetup()) != SeqResult.SeqProceeded) {
            return seqResult;
        }

        // Preferences are saved before the query runs, so they persist even if the query later
        // fails or is cancelled.
        this.savePreferences();

        // run the query with a progress monitor
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                // With no result list the length is -1, which IProgressMonitor treats as an
                // unknown amount of work; the shown subclasses report one unit per id, matching
                // the list size.
                int len = SeqReport.this.results == null ? -1 : SeqReport.this.results.size();
                p.beginTask(Resources.getMsgString("LoadingReport"), len);
                try {
                    dataSource =
                        SeqReport.this.doQuery(dlgSetup == null ? null : dlgSetup.getReportOrder(), SeqReport.this.createConstraints(), p);
                    p.done();
                } catch (SQLException e) {
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Report.Data"));
                }
            }
        };

        Operation.run(parent, true, r);
        // doQuery returns null when the monitor is cancelled, and a failed query leaves the field
        // unset, so both end the sequence without a report.
        if (dataSource == null) {
            return SeqResult.SeqCancelled;
        }


        // start report
        ReportManager.runReport(parent, this.getReportPath(), getReportParameters(), dataSource);

        seqResult = SeqResult.SeqCompleted;

        return seqResult;
    }

    /**
     * Builds the parameter map the compiled report reads. TITLE comes from the dialog's parameters
     * or, without a dialog, from title. USERNAME and CONGREGATION are then added, plus
     * EVENT_PARTICIPANTS for the baptism and funeral list reports.
     */
    protected Map<String, Object> getReportParameters() {
        Map<String, Object> prm;

        if (this.dlgSetup == null) {
            // Hashtable rejects null values, so title must be non-null on this path.
            prm = new Hashtable<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put("TITLE", SeqReport.this.title);
                }
            };
        } else {
            prm = this.dlgSetup.getReportParameters();
        }

        // add sub dataset for event reports
        if (this instanceof SeqReportBaptismList || this instanceof SeqReportFuneralList) {
            // The cast relies on those two reports producing a MultiRSDataSource; its sub data
            // sets are passed to the report as a parameter.
            prm.put("EVENT_PARTICIPANTS", ((MultiRSDataSource) this.dataSource).getSubDataSets());
        }

        String userName;
        try {
            // Any exception thrown while resolving the person's full name falls back to the raw
            // login name.
            DomPerson user = MPersonSwt.instance().getUserRelatedPerson(Session.current().getUsername());
            userName = user.getFirstName() + " " + user.getLastName();
        } catch (Exception e) {
            userName = Session.current().getUsername();
        }

        prm.put("USERNAME", userName);
        prm.put("CONGREGATION", Session.congregation().getName());

        return prm;
    }

    // construct query constraints
    private Map<String, Object> createConstraints() {
        // Constraints handed to doQuery: key id maps to the result ids in list order and is
        // present only when results is non-null. Dialog constraints are merged last and overwrite
        // any key they share, including id.
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> rc;

        if (this.results != null) {
            List<Integer> ids = new ArrayList<Integer>();
            for (Result r : this.results) {
                ids.add(r.getId());
            }

            result.put("id", ids);
        }

        // Needs dlgSetup whenever the dialog is enabled; a null constraint map from it adds
        // nothing.
        if (this.showConfigureDlg && (rc = this.dlgSetup.getReportConstraints()) != null) {
            result.putAll(rc);
        }

        return result;
    }

    protected abstract List<DomReportField> getReportFields();

    protected abstract SeqResult configureAndShowDlgSetup();

    /**
     * save report preferences
     */
    protected void savePreferences() {
        // Only the title is saved at this level; saveReportOrderFields is separate and is not
        // called here.
        this.saveReportTitle();
    }

    // save report title
    protected void saveReportTitle() {
        if (!this.showConfigureDlg) {
            return;
        }
        // The title is stored only when it differs from the one this sequence started with. If the
        // start title was X and the user typed Y, Y is written; retyping X writes nothing, so an
        // earlier stored value stays.
        if (this.dlgSetup.getReportParameters().containsKey("TITLE")) {
            String title = (String) this.dlgSetup.getReportParameters().get("TITLE");
            if (!title.equals(this.title)) {
                Preferences.getStore().setValue(REPORT_TITLE, title);
            }
        }
    }

    // save report fields
    protected void saveReportOrderFields() {
        if (!this.showConfigureDlg) {
            return;
        }
        // Positions are numbered from 1 and advance only for fields whose column name passes the
        // Util.c check, so the saved keys stay contiguous.
        List<DomReportField> fields = this.dlgSetup.getReportOrder();
        int cFld = 1;
        for (DomReportField fld : fields) {
            if (Util.c(fld.getColumnName()) != null) {
                Preferences.getStore().setValue(String.format(this.REPORT_SORT_N, cFld), fld.getColumnName());
                Preferences.getStore().setValue(String.format(this.REPORT_ASC_N, cFld), fld.isAsc());
                cFld++;
            }
        }

        // in case someone removed some fields, we have to clear the last ones
        while (Preferences.getStore().contains(String.format(this.REPORT_SORT_N, cFld))) {
            Preferences.getStore().setValue(String.format(this.REPORT_SORT_N, cFld), "-");
            if (Preferences.getStore().contains(String.format(this.REPORT_ASC_N, cFld))) {
                Preferences.getStore().setValue(String.format(this.REPORT_ASC_N, cFld), "-");
            }
            cFld++;
        }
    }

    /**
     * Restores the saved sort order into dlgSetup, so dlgSetup must exist. Reading stops at the
     * first missing or "-" sort key. A saved column no longer among getReportFields is skipped
     * while the position still advances, and a field's direction changes only when its asc key
     * holds a value.
     */
    protected void loadReporOrderFields() {
        List<DomReportField> allFields = this.getReportFields();
        List<DomReportField> orderFields = new ArrayList<DomReportField>();
        int cFld = 1;
        while (Preferences.getStore().contains(String.format(this.REPORT_SORT_N, cFld))
            && !Preferences.getStore().getString(String.format(this.REPORT_SORT_N, cFld)).equals("-")) {
            DomReportField fld = DomReportField.find(allFields, Preferences.getStore().getString(String.format(this.REPORT_SORT_N, cFld)));
            if (fld != null) {
                if (Preferences.getStore().contains(String.format(this.REPORT_ASC_N, cFld))
                    && !Preferences.getStore().getString(String.format(this.REPORT_ASC_N, cFld)).equals("-")) {
                    fld.setAsc(Preferences.getStore().getBoolean(String.format(this.REPORT_ASC_N, cFld)));
                }
                orderFields.add(fld);
            }
            cFld++;
        }
        this.dlgSetup.setReportOrder(orderFields);
    }

    /**
     * The shown subclasses return null when the monitor is cancelled, which exec treats as
     * cancellation.
     */
    protected abstract JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor p)
        throws SQLException;

    protected abstract String getReportPath();
}
