/*
 * Builds a confirmation-list report: it fixes the columns shown, loads one row per requested id
 * from the v_report_confirmationlist view, sorts the rows and names the compiled template that
 * renders them. The SELECT column list comes from getReportFields, so the field list, the query
 * and the data source rows stay in step. doQuery reuses a single prepared statement for every id
 * and closes it on every exit path.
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

public class SeqReportConfirmationList extends SeqDefaultReport {
	public SeqReportConfirmationList(Shell parentShell, List<Result> results) {
		super(parentShell, Resources.getString("report.confirmationlist"), results);
	}
	
	/**
	 * The order of this list sets the column order in the SELECT built by doQuery; each label is
	 * looked up from the resource bundle under its own key.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> result = new ArrayList<DomReportField>();
		DomReportField field = new DomReportField("doc_nr", Resources.getString("report.confirmationlist.docNr"));
		result.add(field);
	
		field = new DomReportField("person_firstname", Resources.getString("report.confirmationlist.person.firstname"));
		result.add(field);
	
		field = new DomReportField("person_lastname", Resources.getString("report.confirmationlist.person.lastname"));
		result.add(field);
	
		field = new DomReportField("father_name", Resources.getString("report.confirmationlist.fathername"));
		result.add(field);
	
		field = new DomReportField("mother_name", Resources.getString("report.confirmationlist.mothername"));
		result.add(field);

		field = new DomReportField("person_birthdate", Resources.getString("report.confirmationlist.person.dateofbirth"));
		result.add(field);

		field = new DomReportField("person_birthplace", Resources.getString("report.confirmationlist.person.placeofbirth"));
		result.add(field);
	
		field = new DomReportField("baptism_date", Resources.getString("report.confirmationlist.baptism.date"));
		result.add(field);

		field = new DomReportField("baptism_congregation", Resources.getString("report.confirmationlist.baptism.congregation"));
		result.add(field);
		
		field = new DomReportField("confirmation_date", Resources.getString("report.confirmationlist.confirmation.date"));
		result.add(field);
		field = new DomReportField("confirmation_officant_firstname", Resources.getString("report.confirmationlist.officiant.firstname"));
		result.add(field);
		field = new DomReportField("confirmation_officant_lastname", Resources.getString("report.confirmationlist.officiant.lastname"));
		result.add(field);		
	
		field = new DomReportField("legitimation", Resources.getString("report.confirmationlist.person.legitimation"));
		result.add(field);

		field = new DomReportField("person_code", Resources.getString("report.confirmationlist.person.code"));
		result.add(field);

		field = new DomReportField("person_address", Resources.getString("report.confirmationlist.person.address"));
		result.add(field);

		field = new DomReportField("person_profession", Resources.getString("report.confirmationlist.person.profession"));
		result.add(field);

		field = new DomReportField("sex", Resources.getString("report.confirmationlist.personsex"));
		result.add(field);		

		field = new DomReportField("comment", Resources.getString("report.confirmationlist.person.comment"));
		result.add(field);
				
		return result;
	}
	
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor monitor) throws SQLException {
		List<DomReportField> fields = getReportFields();
		
		// Column names come from the same fields later passed to the data source, so each row's
		// values line up with the fields they belong to.
		String sql = "SELECT " + DomReportField.toColumnNames(fields,",") + " FROM v_report_confirmationlist " + " WHERE id = ?";
		PreparedStatement ps = Session.prepareStatement(sql);
		
		try {
			MultiRSDataSource dataSource = new MultiRSDataSource();
			// The constraints are expected to hold the selected record ids as a list under "id".
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id: ids){
				// Ids that are not Integer are skipped, but they still count one unit of progress
				// below.
				if (id instanceof Integer){
					ps.setInt(1, ((Integer)id).intValue());
					ResultSet rs = ps.executeQuery();
					// Only the first row is taken; an id with no matching row adds nothing.
					if (rs.next()) {
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				monitor.worked(1);
				// Cancelling returns null rather than a partial data source; the finally block
				// still closes the statement.
				if (monitor.isCanceled()) return null; 					
			}
			// Rows are fetched in id order, so they are sorted here by the caller's order fields
			// before being returned.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	/**
	 * Path of the compiled JasperReports template that lays out these fields.
	 */
	public String getReportPath() {
		return "eelk/koguja/reports/confirmationlist.jasper";
	}
}
