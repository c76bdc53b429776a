/*
 * Builds the funeral-details report. For each selected record id it runs one parameterised query
 * against the v_report_funeraldetails view and collects the matching row into a MultiRSDataSource.
 * It then sorts the collected rows and returns them for the Jasper template named by
 * getReportPath. getReportFields supplies both the SELECT column list and the fields copied from
 * each result row, so the two always agree. doQuery reports one unit of progress per id and stops
 * early when the monitor is cancelled.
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

public class SeqReportFuneralDetails extends SeqDefaultReport {

	public SeqReportFuneralDetails(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.funeraldetails"), results);
	}

	/**
	 * Same as the two-argument constructor, but the configure flag is forwarded to the parent
	 * report unchanged.
	 */
	public SeqReportFuneralDetails(Shell parent,
			List<Result> results, boolean configure) {
		super(parent, Resources.getString("report.funeraldetails"), results, configure);
	}

	/**
	 * Returns a new list on every call. Its order fixes both the SELECT column order in doQuery
	 * and the order of values each stored row carries. Each entry pairs a view column name with a
	 * localized label.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field = null;

		field = new DomReportField("funeral_state", Resources.getString("report.funeraldetails.funeral.state"));
		list.add(field);
		
	    field = new DomReportField("funeral_applicationdate", Resources.getString("report.funeraldetails.funeral.applicationdate"));
		list.add(field);

		field = new DomReportField("funeral_eventdate", Resources.getString("report.funeraldetails.funeral.eventdate"));
		list.add(field);			

		field = new DomReportField("funeral_eventstarttime", Resources.getString("report.funeraldetails.funeral.eventstarttime"));
		list.add(field);
		
		field = new DomReportField("funeral_eventendtime", Resources.getString("report.funeraldetails.funeral.eventendtime"));
		list.add(field);

		field = new DomReportField("officiant", Resources.getString("report.funeraldetails.officiant"));
		list.add(field);
		
		field = new DomReportField("funeral_congregation", Resources.getString("report.funeraldetails.funeral.congregation"));
		list.add(field);
		
		field = new DomReportField("person_lastname",    Resources.getString("report.funeraldetails.person.lastname"));
		list.add(field);
		
		field = new DomReportField("person_firstname",    Resources.getString("report.funeraldetails.person.firstname"));
		list.add(field);
		
		field = new DomReportField("person_code",     Resources.getString("report.funeraldetails.person.code"));
		list.add(field);
		
		field = new DomReportField("person_dateofbirth",     Resources.getString("report.funeraldetails.person.dateofbirth"));
		list.add(field);
		
		field = new DomReportField("funeral_deathdate",     Resources.getString("report.funeraldetails.funeral.deathdate"));
		list.add(field);
		
		field = new DomReportField("funeral_deathplace",     Resources.getString("report.funeraldetails.funeral.deathplace"));
		list.add(field);
		
		field = new DomReportField("funeral_deathcertno",     Resources.getString("report.funeraldetails.funeral.deathcertno"));
		list.add(field);

		field = new DomReportField("funeral_gravelocation",     Resources.getString("report.funeraldetails.funeral.gravelocation"));
		list.add(field);

		field = new DomReportField("location_name",   Resources.getString("report.funeraldetails.location.name"));
		list.add(field);
		
		field = new DomReportField("funeral_legitimation",     Resources.getString("report.funeraldetails.funeral.legitimation"));
		list.add(field);
		
		field = new DomReportField("funeral_comment",     Resources.getString("report.funeraldetails.funeral.comment"));
		list.add(field);
		
				
		return list;
	}

	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, final IProgressMonitor pm)
		throws SQLException {
	
		List<DomReportField> fields = getReportFields();
		
		// The column names are joined with commas, so every field added above needs a view column
		// of exactly that name. Example: the first two fields give "SELECT
		// funeral_state,funeral_applicationdate,... FROM v_report_funeraldetails WHERE id = ?".
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_funeraldetails " + " WHERE id = ?";
		
		// One statement is prepared and reused for every id. The finally block closes it on normal
		// return, on cancellation and when a query throws.
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			MultiRSDataSource dataSource = new MultiRSDataSource();
			// The constraints map must hold a list under "id"; an empty list yields an empty data
			// source.
			List<?> ids = (List<?>)constraints.get("id");
			for(Object id : ids) {
				// Entries that are not Integer are skipped without a query, but they still advance
				// the progress monitor below.
				if(id instanceof Integer) {
					ps.setInt(1, (Integer)id);
					ResultSet rs = ps.executeQuery();
					// Only the first row per id is kept. An id matching several view rows
					// contributes one record, and an id with no row contributes none.
					if(rs.next()) {
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				pm.worked(1);
				// Cancellation returns null instead of a partial data source, so rows gathered so
				// far are dropped.
				if(pm.isCanceled()) return null;
			}
	
			// Rows are sorted only after all ids are loaded, so the output order follows
			// orderFields rather than the order of the ids.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
	
			return dataSource;
		}finally {
			ps.close();
		}
	}

	public String getReportPath() {
		return "eelk/koguja/reports/funeraldetails.jasper";
	}
}
