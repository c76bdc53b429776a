/*
 * Produces person list report rows with one query per person id on the person list view, selecting
 * the fifteen columns from getReportFields. The rows are gathered in a MultiRSDataSource and
 * sorted in memory by the chosen order fields before the personlist layout renders them.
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

public class SeqReportPersonList extends SeqDefaultReport {

	public SeqReportPersonList(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.personlist"), results);
	}

	/**
	 * These names double as SQL column names in doQuery, so each must exist in
	 * v_report_personlist; address parts are separate columns.
	 */
	@Override
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		field = new DomReportField("firstname",
				Resources.getString("report.personlist.firstname"));
		list.add(field);
		field = new DomReportField("lastname",
				Resources.getString("report.personlist.lastname"));
		list.add(field);
		field = new DomReportField("personcode",
				Resources.getString("report.personlist.code"));
		list.add(field);
		field = new DomReportField("dateofbirth",
				Resources.getString("report.personlist.dateofbirth"));
		list.add(field);
		field = new DomReportField("age",
				Resources.getString("report.personlist.age"));
		list.add(field);
		field = new DomReportField("dateofdeath",
				Resources.getString("report.personlist.dateofdeath"));
		list.add(field);
		field = new DomReportField("nationality",
				Resources.getString("report.personlist.nationality"));
		list.add(field);
		field = new DomReportField("profession",
				Resources.getString("report.personlist.profession"));
		list.add(field);
		field = new DomReportField("address_street",
				Resources.getString("report.personlist.address.street"));
		list.add(field);
		field = new DomReportField("address_house",
				Resources.getString("report.personlist.address.house"));
		list.add(field);
		field = new DomReportField("address_postcode",
				Resources.getString("report.personlist.address.postcode"));
		list.add(field);
		field = new DomReportField("address_city",
				Resources.getString("report.personlist.address.city"));
		list.add(field);
		field = new DomReportField("address_county",
				Resources.getString("report.personlist.address.county"));
		list.add(field);
		field = new DomReportField("address_country",
				Resources.getString("report.personlist.address.country"));
		list.add(field);
		field = new DomReportField("comment",
				Resources.getString("report.personlist.comment"));
		list.add(field);
		return list;
	}

	/**
	 * Order fields add no SQL; the query is the same for any sort. A missing "id" list throws
	 * NullPointerException, and a cancel returns null after finally closes the statement.
	 */
	@Override
	protected JRDataSource doQuery(List<DomReportField> orderFields,
			Map<String, Object> constraints, IProgressMonitor p) throws SQLException {
		List<DomReportField> fields = getReportFields();
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",")
				+ " FROM v_report_personlist " + " WHERE id = ?";
		// Prepared once and rebound for each id.
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			MultiRSDataSource dataSource = new MultiRSDataSource();
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id : ids) {
				// Other id types are skipped, yet progress still advances once per entry.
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
			// This in-memory sort sets the final row order.
			Collections.sort(dataSource.data, new DataSourceRowComparator(
					orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	@Override
	public String getReportPath() {
		return "eelk/koguja/reports/personlist.jasper";
	}

}
