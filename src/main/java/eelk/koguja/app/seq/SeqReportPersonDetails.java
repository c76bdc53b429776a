/*
 * Produces person detail report rows. For each person id in the constraints it reads one row of
 * all seventeen detail columns from the person details view. It collects the rows in a
 * MultiRSDataSource and sorts them in memory by the chosen order fields. The column list from
 * getReportFields serves both as the SELECT list and as the names the data source reads.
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

public class SeqReportPersonDetails extends SeqDefaultReport {

	public SeqReportPersonDetails(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.persondetails"), results);
	}
	
	/**
	 * Same report, with the configure flag handed to SeqDefaultReport; the other constructor
	 * leaves that choice to the superclass.
	 */
	public SeqReportPersonDetails(Shell parent, List<Result> results, boolean configure) {
		super(parent, Resources.getString("report.persondetails"), results, configure);
	}

	/**
	 * Every field here is selected by doQuery, so a new entry needs a matching column in
	 * v_report_persondetails.
	 */
	@Override
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		field = new DomReportField("person_lastname",
				Resources.getString("report.persondetails.person.lastname"));
		list.add(field);
		field = new DomReportField("person_firstname",
				Resources.getString("report.persondetails.person.firstname"));
		list.add(field);
		field = new DomReportField("person_code",
				Resources.getString("report.persondetails.person.code"));
		list.add(field);
		field = new DomReportField("person_dateofbirth",
				Resources.getString("report.persondetails.person.dateofbirth"));
		list.add(field);
		field = new DomReportField("person_dateofdeath",
				Resources.getString("report.persondetails.person.dateofdeath"));
		list.add(field);
		field = new DomReportField("person_age",
				Resources.getString("report.persondetails.person.age"));
		list.add(field);
		field = new DomReportField("congregation_name",
				Resources.getString("report.persondetails.congregation.name"));
		list.add(field);
		field = new DomReportField("nationality_name",
				Resources.getString("report.persondetails.nationality.name"));
		list.add(field);
		field = new DomReportField("citizenship_name",
				Resources.getString("report.persondetails.citizenship.name"));
		list.add(field);
		field = new DomReportField("person_profession",
				Resources.getString("report.persondetails.person.profession"));
		list.add(field);
		field = new DomReportField("addresses",
				Resources.getString("report.persondetails.addresses"));
		list.add(field);
		field = new DomReportField("person_comment",
				Resources.getString("report.persondetails.person.comment"));
		list.add(field);
		field = new DomReportField("partner",
				Resources.getString("report.persondetails.partner"));
		list.add(field);
		field = new DomReportField("mother",
				Resources.getString("report.persondetails.mother"));
		list.add(field);
		field = new DomReportField("father",
				Resources.getString("report.persondetails.father"));
		list.add(field);
		field = new DomReportField("children",
				Resources.getString("report.persondetails.children"));
		list.add(field);
		field = new DomReportField("events",
				Resources.getString("report.persondetails.events"));
		list.add(field);
		return list;
	}

	/**
	 * Unlike the contact lists, order fields add no SQL; the query is the same for every sort. A
	 * missing "id" entry throws NullPointerException and a cancel returns null.
	 */
	@Override
	protected JRDataSource doQuery(List<DomReportField> orderFields,
			Map<String, Object> constraints, IProgressMonitor p) throws SQLException {
		List<DomReportField> fields = getReportFields();
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",")
				+ " FROM v_report_persondetails " + " WHERE id = ?";
		// One statement serves all ids and is closed in finally, even on cancel.
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			MultiRSDataSource dataSource = new MultiRSDataSource();
			List<?> ids = (List<?>) constraints.get("id");
			// Non-Integer ids are skipped but still advance the monitor by one.
			for (Object id : ids) {
				if (id instanceof Integer) {
					ps.setInt(1, (Integer) id);
					ResultSet rs = ps.executeQuery();
					// Only the first row per id is read; an unknown id adds nothing.
					if (rs.next()) {
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				p.worked(1);
				if (p.isCanceled())
					return null;
			}
			// Rows arrive in id order until this sort reorders them.
			Collections.sort(dataSource.data, new DataSourceRowComparator(
					orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	@Override
	public String getReportPath() {
		return "eelk/koguja/reports/persondetails.jasper";
	}

}
