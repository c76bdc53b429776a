/*
 * Builds a donation details report with one row per selected donation id, read from
 * v_report_donationdetails. getReportFields serves as both the SELECT column list and the field
 * list copied by MultiRSDataSource.add, so each name must be a column of that view. doQuery reuses
 * one prepared statement across all ids, advances the monitor per entry, returns null on cancel,
 * and otherwise sorts the rows by orderFields and closes the statement.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.report.report.DataSourceRowComparator;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class SeqReportDonationDetails extends SeqDefaultReport {
	public SeqReportDonationDetails(Shell parentShell, List<Result> results) {
		super(parentShell, Resources.getString("report.donationdetails"), results);
	}

	/**
	 * Forwards an explicit configure flag to SeqDefaultReport. The other constructor uses the form
	 * without it.
	 */
	public SeqReportDonationDetails(Shell parentShell, List<Result> results, boolean configure) {
		super(parentShell, Resources.getString("report.donationdetails"), results, configure);
	}

	/**
	 * Field order sets the SELECT column order. Each label is looked up on every call.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> result = new ArrayList<DomReportField>();
	
		DomReportField field = new DomReportField("address",Resources.getString("report.donationdetails.address"));
		result.add(field);

		// donation_from, group_name and donator all carry the same donator label, so a column
		// chooser shows three identical captions.
		field = new DomReportField("donation_from",Resources.getString("report.donationdetails.donator"));
		result.add(field);

		field = new DomReportField("group_name",Resources.getString("report.donationdetails.donator"));
		result.add(field);

		field = new DomReportField("donator", Resources.getString("report.donationdetails.donator"));
		result.add(field);

		field = new DomReportField("donation_type", Resources.getString("report.donationdetails.donation.type"));
		result.add(field);

		field = new DomReportField("donation_intendeduse", Resources.getString("report.donationdetails.donation.intendeduse"));
		result.add(field);

		field = new DomReportField("congregation_name", Resources.getString("report.donationdetails.congregation.name"));
		result.add(field);

		field = new DomReportField("donation_date", Resources.getString("report.donationdetails.donation.date"));
		result.add(field);				
		
		field = new DomReportField("amount",Resources.getString("report.donationdetails.donation.amount"));
		result.add(field);

		field = new DomReportField("phone",Resources.getString("report.donationdetails.donation.phone"));
		result.add(field);

		field = new DomReportField("reg_code",Resources.getString("report.donationdetails.donation.regcode"));
		result.add(field);

		field = new DomReportField("doc_nr",Resources.getString("report.donationdetails.donation.doc_nr"));
		result.add(field);

		field = new DomReportField("payment_method",Resources.getString("report.donationdetails.donation.payment_method"));
		result.add(field);

		field = new DomReportField("donator_address",Resources.getString("report.donationdetails.donation.donator_address"));
		result.add(field);

		field = new DomReportField("donator_code",Resources.getString("report.donationdetails.donation.donator_code"));
		result.add(field);

		field = new DomReportField("recipient",Resources.getString("report.donationdetails.donation.recipient"));
		result.add(field);

		// totals_year and years_amount are read from the view like any other column. No totals are
		// computed in this class.
		field = new DomReportField("totals_year",Resources.getString("report.donationdetails.donation.totals_year"));
		result.add(field);

		field = new DomReportField("years_amount",Resources.getString("report.donationdetails.donation.years_amount"));		
		result.add(field);

		return result;
	}
	
	/**
	 * Expects a List under "id" in constraints. Each Integer id runs the query once, and only its
	 * first row is added. Non-Integer entries are skipped but still count toward progress, so ids
	 * [3, 4L] query only 3 and call worked(1) twice.
	 */
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor monitor) throws SQLException {
		List<DomReportField> fields = getReportFields();
		
		String sql = "SELECT " + DomReportField.toColumnNames(fields,",") + " FROM v_report_donationdetails " + " WHERE id = ?";
		// The statement is prepared before the try and closed in finally, whether the loop ends
		// normally, on cancel, or by SQLException.
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			// Built with no arguments, and no sub data sets are used for donations.
			MultiRSDataSource dataSource = new MultiRSDataSource();
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id: ids){
				if (id instanceof Integer){
					ps.setInt(1, ((Integer)id).intValue());
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				monitor.worked(1);
				// A cancel seen after any id returns null, so the caller gets no partial data
				// source.
				if (monitor.isCanceled()) return null; 					
			}
			// Rows are sorted once, after all ids are read, by the comparator built from
			// orderFields.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	/**
	 * Resource path of the compiled Jasper layout for donation details.
	 */
	public String getReportPath() {
		return "eelk/koguja/reports/donationdetails.jasper";
	}
}
