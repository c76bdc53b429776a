/*
 * Builds a confirmation details report with one row per selected confirmation id. The rows are
 * read from v_report_confirmationdetails and sorted for a Jasper layout. getReportFields supplies
 * both the SELECT column list and the fields copied by MultiRSDataSource.add, so every name must
 * be a column of that view. doQuery runs one prepared statement per id and closes it on every
 * exit.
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

public class SeqReportConfirmationDetails extends SeqDefaultReport {
	public SeqReportConfirmationDetails(Shell parentShell, List<Result> results) {
		super(parentShell, Resources.getString("report.confirmationdetails"), results);
	}
	
	/**
	 * Forwards an explicit configure flag to SeqDefaultReport. The first constructor uses that
	 * class's form without the flag.
	 */
	public SeqReportConfirmationDetails(Shell parentShell, List<Result> results, boolean configure) {
		super(parentShell, Resources.getString("report.confirmationdetails"), results, configure);
	}
	
	/**
	 * The field order here is the column order of the SELECT. Labels are looked up again on every
	 * call.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> result = new ArrayList<DomReportField>();
		
		DomReportField field = new DomReportField("confirmation_state",Resources.getString("report.confirmationdetails.confirmation.state"));
		result.add(field);
		
		field = new DomReportField("confirmation_applicationdate",Resources.getString("report.confirmationdetails.confirmation.applicationdate"));
		result.add(field);

		field = new DomReportField("confirmation_eventdate", Resources.getString("report.confirmationdetails.confirmation.eventdate"));
		result.add(field);
		
		field = new DomReportField("confirmation_eventstarttime", Resources.getString("report.confirmationdetails.confirmation.eventstarttime"));
		result.add(field);		

		field = new DomReportField("confirmation_eventendtime", Resources.getString("report.confirmationdetails.confirmation.eventendtime"));
		result.add(field);

		// The officiant is a single column here, not split into first and last name.
		field = new DomReportField("officiant", Resources.getString("report.confirmationdetails.officiant"));
		result.add(field);
		
		field = new DomReportField("confirmation_congregation", Resources.getString("report.confirmationdetails.confirmation.congregation"));
		result.add(field);
		
		field = new DomReportField("person_lastname",Resources.getString("report.confirmationdetails.person.lastname"));
		result.add(field);
		
		field = new DomReportField("person_firstname",Resources.getString("report.confirmationdetails.person.firstname"));
		result.add(field);
		
		field = new DomReportField("person_code", Resources.getString("report.confirmationdetails.person.code"));
		result.add(field);
		
		field = new DomReportField("person_dateofbirth", Resources.getString("report.confirmationdetails.person.dateofbirth"));
		result.add(field);		

		field = new DomReportField("confirmation_markgrade",Resources.getString("report.confirmationdetails.confirmation.markgrade"));
		result.add(field);

		field = new DomReportField("location_name", Resources.getString("report.confirmationdetails.location.name"));
		result.add(field);		
		
		field = new DomReportField("confirmation_legitimation",Resources.getString("report.confirmationdetails.confirmation.legitimation"));
		result.add(field);
		
		field = new DomReportField("confirmation_comment",Resources.getString("report.confirmationdetails.confirmation.comment"));
		result.add(field);
						
		return result;
	}
	
	/**
	 * Expects a List under "id" in constraints. Each Integer id gives at most one row, because
	 * only the first result row is added. Other entries are skipped but still count one unit of
	 * progress, so three entries always give three worked(1) calls unless the loop stops early on
	 * cancel.
	 */
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor monitor) throws SQLException {
		List<DomReportField> fields = getReportFields();
		
		String sql = "SELECT " + DomReportField.toColumnNames(fields,",") + " FROM v_report_confirmationdetails " + " WHERE id = ?";
		// One statement is reused for every id and closed in the finally block, including on
		// cancel or SQLException.
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			// Built with no arguments, and no sub data sets are filled in this report.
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
				// Cancellation is checked after each id and returns null, so no sorted data source
				// is produced.
				if (monitor.isCanceled()) return null; 					
			}
			// Sorting runs once, after all ids are read, with the comparator built from
			// orderFields.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	/**
	 * Resource path of the compiled Jasper layout for confirmation details.
	 */
	public String getReportPath() {
		return "eelk/koguja/reports/confirmationdetails.jasper";
	}
}
