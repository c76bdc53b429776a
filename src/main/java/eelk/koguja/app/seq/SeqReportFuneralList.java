/*
 * Builds the funeral-list report: one main row per selected funeral, each with a nested set of
 * participant rows. For every Integer id it queries v_report_funerallist for the funeral itself,
 * then v_funerals_participants for the people linked to it. Each participant row is added to the
 * sub data set that the main data source keeps under its funeral_id string. getReportFields and
 * getPartReportFields supply the column lists for the two queries and tell the data source which
 * columns to copy. Progress advances once per id, and cancellation aborts the whole query.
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

public class SeqReportFuneralList extends SeqReportEvent {

	public SeqReportFuneralList(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.funerallist"), results);
	}

	/**
	 * Main report columns, in the order they are selected and stored; each name must exist as a
	 * column of v_report_funerallist.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field = null;

		field = new DomReportField("id",    Resources.getString("report.baptismlist.id"));
		list.add(field);
		
		field = new DomReportField("doc_nr",    Resources.getString("report.funerallist.docNr"));
		list.add(field);

		field = new DomReportField("first_name",   Resources.getString("report.funerallist.first_name"));
		list.add(field);

		field = new DomReportField("last_name",   Resources.getString("report.funerallist.last_name"));
		list.add(field);
		
		field = new DomReportField("fathername",     Resources.getString("report.funerallist.fathername"));
		list.add(field);
		
		field = new DomReportField("profession",     Resources.getString("report.funerallist.profession"));
		list.add(field);
		
		field = new DomReportField("address",     Resources.getString("report.funerallist.address"));
		list.add(field);
	
		field = new DomReportField("birthdate",     Resources.getString("report.funerallist.birthdate"));
		list.add(field);			

		field = new DomReportField("birthplace",     Resources.getString("report.funerallist.birthplace"));
		list.add(field);
		
		field = new DomReportField("deathdate",     Resources.getString("report.funerallist.deathdate"));
		list.add(field);
		
		field = new DomReportField("deathplace",     Resources.getString("report.funerallist.deathplace"));
		list.add(field);
		
		field = new DomReportField("burialdate",     Resources.getString("report.funerallist.burialdate"));
		list.add(field);
		
		field = new DomReportField("burialplace",     Resources.getString("report.funerallist.burialplace"));
		list.add(field);
		
		field = new DomReportField("officiant_firstname",     Resources.getString("report.funerallist.officiant_firstname"));
		list.add(field);
		
		field = new DomReportField("officiant_lastname",     Resources.getString("report.funerallist.officiant_lastname"));
		list.add(field);
		
		
		field = new DomReportField("death_cert_no", Resources.getString("report.funerallist.death_cert_no"));
		list.add(field);
		
		field = new DomReportField("death_reason",   Resources.getString("report.funerallist.death_reason"));
		list.add(field);
		
		field = new DomReportField("age",   Resources.getString("report.funerallist.person.age"));
		list.add(field);
		
		field = new DomReportField("congregation_name",   Resources.getString("report.funerallist.congregation_name"));
		list.add(field);
		
		field = new DomReportField("marital_status",   Resources.getString("report.funerallist.marital_status"));
		list.add(field);
		
		field = new DomReportField("sex",   Resources.getString("report.funerallist.person.sex"));
		list.add(field);
		
		field = new DomReportField("comment",   Resources.getString("report.funerallist.funeral.comment"));
		list.add(field);

		return list;
	}

	/**
	 * Columns for the participant sub-report. funeral_id is included so that doQuery can route
	 * each participant row to its funeral's sub data set.
	 */
	protected List<DomReportField> getPartReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field = null;

		field = new DomReportField("funeral_id",     Resources.getString("report.funerallist.first_name"));
		list.add(field);	
		
		field = new DomReportField("person_firstname",   Resources.getString("report.funerallist.first_name"));
		list.add(field);

		field = new DomReportField("person_lastname",   Resources.getString("report.funerallist.last_name"));
		list.add(field);

		return list;
	}

	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, final IProgressMonitor pm)
		throws SQLException {
	
		List<DomReportField> fields = getReportFields();
		List<DomReportField> subreportFields = getPartReportFields();
		
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_funerallist " + " WHERE id = ?";
		// Joined with ", " while the main query uses ","; both produce a valid SQL column list.
		String part_sql = "SELECT " + DomReportField.toColumnNames(subreportFields, ", ") + " " + " FROM v_funerals_participants WHERE funeral_id = ?";
		
		// Both statements are prepared once, reused for each id, and closed in the finally block
		// whatever the outcome.
		PreparedStatement ps = Session.prepareStatement(sql);
		PreparedStatement part_ps = Session.prepareStatement(part_sql);
		try {
			// The argument 1 is passed to the data source constructor as is; participant rows are
			// stored later through its getSubDataSets map.
			MultiRSDataSource dataSource = new MultiRSDataSource(1);
			List<?> ids = (List<?>)constraints.get("id");
			for(Object id : ids) {
				if(id instanceof Integer) {
					ps.setInt(1, (Integer)id);
					ResultSet rs = ps.executeQuery();
					// Only the first matching funeral row is added per id.
					if(rs.next()) {
						dataSource.add(rs, fields);
					}
					rs.close();
						
					// The participant query runs even when no funeral row was found for this id.
					part_ps.setInt(1, (Integer)id);
	
					rs = part_ps.executeQuery();
	
					// Each participant row is looked up by its funeral_id read as a string, so id
					// 42 gives key "42". It is then appended to that sub data set using the
					// participant columns.
					while (rs.next()) {
						System.out.println(rs.getString("funeral_id"));
						((MultiRSDataSource)dataSource.getSubDataSets().get(rs.getString("funeral_id")))
						.add(rs, subreportFields);
					}
					
					rs.close();
					
					
				}
				pm.worked(1);
				// On cancellation null is returned and the partial results are discarded.
				if(pm.isCanceled()) return null;
			}
	
			ps.close();
			part_ps.close();
			
			
			// Only the main rows are sorted by orderFields; participant rows keep the order in
			// which the view returned them.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
	
			return dataSource;
		}finally {
			ps.close();
			part_ps.close();
		}
	}

	public String getReportPath() {
		return "eelk/koguja/reports/funerallist.jasper";
	}
	
}
