/*
 * Produces the members-by-age report. A setup dialog collects filter values, then doQuery reads
 * rows from v_report_membersbyage. Each row has eleven age-band count columns plus deanery and
 * congregation names. The WHERE clause and its bound parameters are built from the same three
 * optional constraints (deanery_id, congregation_id and is_fully_qualified), which keeps
 * placeholders and values in step. The parent receives null in place of a results list, and
 * doQuery reads only the constraints map.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMembersByAgeReportSetup;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.util.Resources;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class SeqReportMembersByAge extends SeqReport {

	public SeqReportMembersByAge(Shell parent) {
		super(parent, Resources.getString("report.membersbyage"), null);
	}

	/**
	 * Replaces the inherited setup dialog with the members-by-age dialog, stored in dlgSetup. A
	 * return code of 0 lets the sequence continue; any other code cancels it.
	 */
	protected Sequence.SeqResult configureAndShowDlgSetup() {
		dlgSetup = new DlgMembersByAgeReportSetup(parent, title);
		((DlgMembersByAgeReportSetup)dlgSetup).open();
		if(((DlgMembersByAgeReportSetup)dlgSetup).getReturnCode() != 0) return Sequence.SeqResult.SeqCancelled;
		return Sequence.SeqResult.SeqProceeded;
	}

	/**
	 * Column names must match the view: the age-band columns m0_9 through m100 come first, then
	 * deanery and congregation names.
	 */
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field = null;

		field = new DomReportField("m0_9",   Resources.getString("report.membersbyage.m0_9"));
		list.add(field);
		
		field = new DomReportField("m10_19",   Resources.getString("report.membersbyage.m10_19"));
		list.add(field);
	
		field = new DomReportField("m20_29",   Resources.getString("report.membersbyage.m20_29"));
		list.add(field);			

		field = new DomReportField("m30_39",   Resources.getString("report.membersbyage.m30_39"));
		list.add(field);
		
		field = new DomReportField("m40_49",   Resources.getString("report.membersbyage.m40_49"));
		list.add(field);

		field = new DomReportField("m50_59",   Resources.getString("report.membersbyage.m50_59"));
		list.add(field);
		
		field = new DomReportField("m60_69",   Resources.getString("report.membersbyage.m60_69"));
		list.add(field);

		field = new DomReportField("m70_79",   Resources.getString("report.membersbyage.m70_79"));
		list.add(field);
		
		field = new DomReportField("m80_89",   Resources.getString("report.membersbyage.m80_89"));
		list.add(field);

		field = new DomReportField("m90_99",   Resources.getString("report.membersbyage.m90_99"));
		list.add(field);
		
		field = new DomReportField("m100",   Resources.getString("report.membersbyage.m100"));
		list.add(field);
		
		field = new DomReportField("deanery_name",   Resources.getString("report.membersbyage.deanery.name"));
		list.add(field);
		
		field = new DomReportField("congregation_name",   Resources.getString("report.membersbyage.congregation.name"));
		list.add(field);

		return list;
	}

	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, final IProgressMonitor pm)
		throws SQLException {
	
		List<DomReportField> fields = getReportFields();	
			
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_membersbyage";
		// Each constraint is optional; a missing key leaves that filter out of the query.
		Object deanery = constraints.get("deanery_id");
		Object congregation = constraints.get("congregation_id");
		Object fullyQualified = constraints.get("is_fully_qualified");
		// is_fully_qualified filters only when it is present and Boolean true; false or absent
		// adds no condition. A present non-Boolean value fails the cast with ClassCastException.
		if(deanery != null || congregation != null || (fullyQualified != null && (Boolean)fullyQualified)) {
			sql += " WHERE";
			if(deanery != null) sql += " deanery_id = ?";
			if(congregation != null) {
				// AND is written only when an earlier condition exists. Example: with congregation
				// and fully-qualified set and deanery absent, the clause becomes " WHERE
				// congregation_id = ? AND is_fully_qualified = ?".
				if(deanery != null) sql += " AND";
				sql += " congregation_id = ?";
			}
			if(fullyQualified != null && (Boolean)fullyQualified) {
				if(deanery != null || congregation != null) sql += " AND";
				sql += " is_fully_qualified = ?";
			}
		}

		PreparedStatement ps = Session.prepareStatement(sql);
		// This repeats the condition above, so values are bound only when placeholders exist. The
		// counter i advances in the same order as the clauses, which gives the example above
		// indexes 1 and 2.
		if(deanery != null || congregation != null || (fullyQualified != null && (Boolean)fullyQualified)) {
			int i = 1;
			if(deanery != null) ps.setObject(i++, deanery);
			if(congregation != null) ps.setObject(i++, congregation);
			// The constant TRUE is bound because this branch runs only when the constraint itself
			// was true.
			if(fullyQualified != null && (Boolean)fullyQualified) ps.setObject(i++, Boolean.TRUE);
		}
		
		MultiRSDataSource dataSource = new MultiRSDataSource();
		// All rows are loaded with no progress updates or cancellation checks. orderFields is not
		// used, so rows keep the order the view returns.
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			dataSource.add(rs, fields);
		}
		rs.close();
		ps.close();
		return dataSource;
	}

	public String getReportPath() {
		return "eelk/koguja/reports/membersbyage.jasper";
	}

}
