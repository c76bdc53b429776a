/*
 * Builds the donation list Jasper report from the v_report_donationlist view.
 * configureAndShowDlgSetup opens the setup dialog, and a zero return code lets the base flow
 * continue to doQuery with the chosen constraints. doQuery selects the four columns named in
 * getReportFields, adds a WHERE clause only for the constraints that are set, and loads every row
 * into a MultiRSDataSource. It then stores the constraints, so that getReportParameters can add a
 * CURRENCY symbol derived from the end date.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgDonationReportSetup;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Currencies;
import eelk.koguja.lib.util.Resources;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class SeqReportDonationList extends SeqReport {

    /**
     * Stays null until doQuery finishes; before that, getReportParameters returns only the base
     * parameters without CURRENCY.
     */
    private Map<String, Object> constraints = null;
    
	public SeqReportDonationList(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.donationlist"), results); //$NON-NLS-1$
	}
	
    /**
     * Any non-zero return code from the setup dialog gives a cancelled result; zero lets the
     * sequence proceed.
     */
    protected Sequence.SeqResult configureAndShowDlgSetup() {
        dlgSetup = new DlgDonationReportSetup(parent, super.title);
        ((DlgDonationReportSetup)dlgSetup).open();
        if (((DlgDonationReportSetup)dlgSetup).getReturnCode() != 0)
            return Sequence.SeqResult.SeqCancelled;
        else
            return Sequence.SeqResult.SeqProceeded;
    }

	/**
	 * The order of this list is the order of the SELECT columns and of the fields read from each
	 * row.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		
		field = new DomReportField("deanery_name", Resources.getString("report.donationlist.deanery.name"));  //$NON-NLS-1$//$NON-NLS-2$
		list.add(field);
		field = new DomReportField("congregation_name", Resources.getString("report.donationlist.congregation.name")); //$NON-NLS-1$ //$NON-NLS-2$
		list.add(field);
		field = new DomReportField("donation_type", Resources.getString("report.donationlist.donation.type")); //$NON-NLS-1$ //$NON-NLS-2$
		list.add(field);
		field = new DomReportField("donation_sum", Resources.getString("report.donationlist.donation.sum")); //$NON-NLS-1$ //$NON-NLS-2$
		list.add(field);

		return list;
	}
	
    protected JRDataSource doQuery(final List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor monitor) throws SQLException {
    	List<DomReportField> fields = getReportFields();
    	
    	// Filters are appended only for non-null constraints and joined with AND; for example,
    	// with only a congregation and an end date set, the statement ends in " WHERE
    	// congregation_id = ? AND end_date <= ?".
    	String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_donationlist"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Object deanery = constraints.get("deanery_id"); //$NON-NLS-1$
        Object congregation = constraints.get("congregation_id"); //$NON-NLS-1$
        Object startDate = constraints.get("start_date"); //$NON-NLS-1$
        Object endDate = constraints.get("end_date"); //$NON-NLS-1$
        if(deanery != null || congregation != null || startDate != null || endDate != null) {
            sql = sql + " WHERE"; //$NON-NLS-1$
            if (deanery != null) sql = sql + " deanery_id = ?"; //$NON-NLS-1$
            if (congregation != null) {
                if (deanery != null) sql = sql + " AND"; //$NON-NLS-1$
                sql = sql + " congregation_id = ?"; //$NON-NLS-1$
            }
            if (startDate != null) {
                if (deanery != null || congregation != null) sql = sql + " AND"; //$NON-NLS-1$
                sql = sql + " start_date >= ?"; //$NON-NLS-1$
            }
            if (endDate != null) {
                if (deanery != null || congregation != null || startDate != null) sql = sql + " AND"; //$NON-NLS-1$
                sql = sql + " end_date <= ?"; //$NON-NLS-1$
            }
        }
    	PreparedStatement ps = Session.prepareStatement(sql);
        // Values are bound in the same order the placeholders were appended, so i runs from 1
        // upward; in the example above the congregation goes to index 1 and the end date to index
        // 2. Both blocks must keep this order.
        if(deanery != null || congregation != null || startDate != null || endDate != null) {
            int i = 1;
            if (deanery != null) ps.setObject(i++, deanery);
            if (congregation != null) ps.setObject(i++, congregation);
            if (startDate != null) ps.setObject(i++, startDate);
            if (endDate != null) ps.setObject(i++, endDate);
        }
        MultiRSDataSource dataSource = new MultiRSDataSource();
		ResultSet rs = ps.executeQuery();
		while (rs.next()) dataSource.add(rs, fields);
		rs.close();
		ps.close();

		// Saved after the query so that getReportParameters, called later, sees the same
		// constraints the data was filtered with.
		this.constraints = constraints;
		return dataSource;
	}
	
	protected Map<String, Object> getReportParameters() {
		Map<String, Object> prm = super.getReportParameters();
		if (constraints != null)
			prm.put("CURRENCY", Currencies.getCurrencySymbol((Date)constraints.get("end_date"))); //$NON-NLS-1$ //$NON-NLS-2$
		return prm;
	}
	
	public String getReportPath() {
		// Classpath location of the compiled report template.
		return "eelk/koguja/reports/donationlist.jasper"; //$NON-NLS-1$
	}

}
