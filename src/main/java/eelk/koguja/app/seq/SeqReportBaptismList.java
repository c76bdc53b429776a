/*
 * Builds a baptism list report: it declares the main columns and the godparent columns, reads one
 * row per selected baptism id from v_report_baptismlist, and reads that baptism's godparent rows
 * from v_report_baptism_godparents. getReportFields and getPartReportFields each serve twice, as
 * the SELECT column list and as the field list given to MultiRSDataSource.add, so every name must
 * exist as a column in its view. doQuery prepares both statements, fills the data source id by id
 * while reporting progress, sorts the main rows and closes both statements on every exit.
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

public class SeqReportBaptismList extends SeqReportEvent {

	/**
	 * The title is read from the report.baptismlist resource, and the selected results are passed
	 * straight on to SeqReportEvent.
	 */
	public SeqReportBaptismList(Shell s, List<Result> results) {
		super(s,Resources.getString("report.baptismlist"),results);
	}

	
	/**
	 * Rebuilds the list and looks up every label on each call. The list order is the column order
	 * of the SELECT in doQuery.
	 */
	@Override
	protected List<DomReportField> getReportFields() {
		List<DomReportField> result = new ArrayList<DomReportField>();
		DomReportField field = new DomReportField("id",Resources.getString("report.baptismlist.id"));
		result.add(field);
		field = new DomReportField("doc_nr", Resources.getString("report.baptismlist.baptism.docNr"));
		result.add(field);
		// Most labels join a role label and a detail label, so person_firstname is shown as the
		// person label, then " - ", then the firstname label.
		field = new DomReportField("person_firstname", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.firstname"));
		result.add(field);
		field = new DomReportField("person_lastname", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.lastname"));
		result.add(field);
		field = new DomReportField("father_firstname", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.firstname"));
		result.add(field);
		field = new DomReportField("father_lastname", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.lastname"));
		result.add(field);
		field = new DomReportField("mother_firstname", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.firstname"));
		result.add(field);
		field = new DomReportField("mother_lastname", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.lastname"));
		result.add(field);
		field = new DomReportField("father_country", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.country"));
		result.add(field);
		field = new DomReportField("father_county", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.county"));
		result.add(field);
		field = new DomReportField("father_city", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.city"));
		result.add(field);
		field = new DomReportField("father_street", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.street"));
		result.add(field);
		field = new DomReportField("father_house", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.house"));
		result.add(field);
		field = new DomReportField("father_postcode", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.postcode"));
		result.add(field);
		field = new DomReportField("mother_country", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.country"));
		result.add(field);
		field = new DomReportField("mother_county", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.county"));
		result.add(field);
		field = new DomReportField("mother_city", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.city"));
		result.add(field);
		field = new DomReportField("mother_street", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.street"));
		result.add(field);
		field = new DomReportField("mother_house", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.house"));
		result.add(field);
		field = new DomReportField("mother_postcode", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.postcode"));
		result.add(field);
		field = new DomReportField("father_cong_country", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.cong_country"));
		result.add(field);
		field = new DomReportField("father_cong_county", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.cong_county"));
		result.add(field);
		field = new DomReportField("mother_cong_country", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.cong_country"));
		result.add(field);
		field = new DomReportField("mother_cong_county", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.cong_county"));			
		result.add(field);
		field = new DomReportField("father_congregation", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.congregation"));
		result.add(field);
		field = new DomReportField("father_religion", Resources.getString("report.baptismlist.father")
				+ " - " + Resources.getString("report.baptismlist.father.religion"));
		result.add(field);
		field = new DomReportField("mother_congregation", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.congregation"));
		result.add(field);
		field = new DomReportField("mother_religion", Resources.getString("report.baptismlist.mother")
				+ " - " + Resources.getString("report.baptismlist.mother.religion"));
		result.add(field);
		field = new DomReportField("birthdate", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.birth.date"));
		result.add(field);
		field = new DomReportField("birthplace", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.birth.place"));
		result.add(field);
		// Event date, start, end and location carry one label each, with no role prefix.
		field = new DomReportField("event_date", Resources.getString("report.baptismlist.eventdate"));
		result.add(field);
		field = new DomReportField("event_start", Resources.getString("report.baptismlist.eventstarttime"));
		result.add(field);
		field = new DomReportField("event_end", Resources.getString("report.baptismlist.eventendtime"));
		result.add(field);
		field = new DomReportField("location_name", Resources.getString("report.baptismlist.baptism.location"));
		result.add(field);
		field = new DomReportField("person_code", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.code"));
		result.add(field);
		field = new DomReportField("sex", Resources.getString("report.baptismlist.person")
				+ " - " + Resources.getString("report.baptismlist.person.sex.lcase"));
		result.add(field);		
		field = new DomReportField("comment", Resources.getString("report.baptismlist.baptism.details.comment"));
		result.add(field);
		field = new DomReportField("legitimation", Resources.getString("report.baptismlist.person.legitimation"));
		result.add(field);
		field = new DomReportField("officiant_firstname", Resources.getString("report.baptismlist.officiant")
				+ " - " + Resources.getString("report.baptismlist.officiant.firstname"));
		result.add(field);
		field = new DomReportField("officiant_lastname", Resources.getString("report.baptismlist.officiant")
				+ " - " + Resources.getString("report.baptismlist.officiant.lastname"));
		result.add(field);
		return result;
	}


	/**
	 * Reads the selected ids from constraints under the key "id", which must hold a List. Entries
	 * that are not Integer are skipped but still advance the monitor, so for ids [5, "x", 7] two
	 * baptisms are queried and worked(1) runs three times. The method returns null as soon as
	 * cancellation is seen, before any sorting.
	 */
	@Override
	protected JRDataSource doQuery(List<DomReportField> orderFields,
			Map<String, Object> constraints, IProgressMonitor monitor)
			throws SQLException {
		List<DomReportField> fields = getReportFields();
		List<DomReportField> subreportFields = getPartReportFields();
	
		// The statement binds one id per execution. Only the first returned row is added, so a
		// second view row for the same id would be ignored.
		String sql = "SELECT " + DomReportField.toColumnNames(fields,",") + " FROM v_report_baptismlist " + " WHERE id = ?";
		// Godparent columns are joined with ", " rather than ",". Both separators give valid SQL.
		String part_sql = "SELECT " + DomReportField.toColumnNames(subreportFields,", ")
			+"  FROM v_report_baptism_godparents" + " WHERE baptism_id = ?";
		// Both statements are prepared once and reused for every id. The finally block closes them
		// even on cancel or SQLException.
		PreparedStatement ps = Session.prepareStatement(sql);
		PreparedStatement part_ps = Session.prepareStatement(part_sql);
		try {
			// This data source is built with argument 1, and its getSubDataSets map is read below
			// under the baptism_id value.
			MultiRSDataSource dataSource = new MultiRSDataSource(1);
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id: ids){
				if (id instanceof Integer){
					ps.setInt(1, ((Integer)id).intValue());
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						dataSource.add(rs, fields);
					}
					// The main result set is closed before the same variable is reused for the
					// godparent query.
					rs.close();
					part_ps.setInt(1, ((Integer) id).intValue());
					rs = part_ps.executeQuery();					
					// An id may give zero or many godparent rows, unlike the single main row. The
					// map key is the column read as a String, so a matching sub data set must be
					// stored under that string form.
					while(rs.next()) {
						System.out.println(rs.getString("baptism_id"));
						// godparent rows go into the sub data set of their baptism
						MultiRSDataSource MRSDS = (MultiRSDataSource)dataSource.getSubDataSets().get(rs.getString("baptism_id"));
						MRSDS.add(rs, subreportFields);
					}
				 	rs.close();
				}
				// Progress advances once per entry in ids, whether or not it was an Integer or
				// found a row.
				monitor.worked(1);
				if (monitor.isCanceled()) return null; 					
			}
			// Rows are sorted once, after every id has been read, with the comparator built from
			// the caller's orderFields.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		} finally {
			ps.close();
			part_ps.close();
		}
	}

	/**
	 * Resource path of the compiled Jasper layout for this report.
	 */
	@Override
	public String getReportPath() {
		return "eelk/koguja/reports/baptismlist.jasper";
	}


	/**
	 * Supplies the godparent fields for the sub data set. baptism_id links each row to its
	 * baptism. Unlike getReportFields, these labels are the resource keys as plain text and are
	 * not looked up through Resources.
	 */
	@Override
	protected List<DomReportField> getPartReportFields() {
		List<DomReportField> result = new ArrayList<DomReportField>();
		DomReportField field = new DomReportField("baptism_id","report.baptismlist.participants.baptism_id");
		result.add(field);
		field = new DomReportField("firstname","report.baptismlist.participants.firstname");
		result.add(field);
		field = new DomReportField("lastname","report.baptismlist.participants.lastname");
		result.add(field);
		field = new DomReportField("congregation_name","report.baptismlist.participants.congregation_name");
		result.add(field);
		return result;
	}
}
