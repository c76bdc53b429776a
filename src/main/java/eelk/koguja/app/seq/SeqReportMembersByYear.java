/*
 * Produces the members-by-year report from the database function get_memberbyyear, called with ten
 * year arguments. Its rows are optionally filtered by deanery and congregation. The column list is
 * built from the constraints, so one constraint map drives the column labels, the function
 * arguments and the WHERE clause. A setup dialog supplies these values before doQuery runs.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMembersByYearReportSetup;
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

public class SeqReportMembersByYear extends SeqReport {

	public SeqReportMembersByYear(Shell parent) {
		super(parent, Resources.getString("report.membersbyyear"), null);
	}

	/**
	 * Opens the members-by-year setup dialog; a non-zero return code cancels the sequence.
	 */
	protected Sequence.SeqResult configureAndShowDlgSetup() {
		dlgSetup = new DlgMembersByYearReportSetup(parent, title);
		((DlgMembersByYearReportSetup)dlgSetup).open();
		if(((DlgMembersByYearReportSetup)dlgSetup).getReturnCode() != 0) return Sequence.SeqResult.SeqCancelled;
		return Sequence.SeqResult.SeqProceeded;
	}

	/**
	 * Builds the columns deanery_name, congregation_name and year1 to year10. Each yearN column is
	 * labelled with the toString of constraint yearN, or with an empty label when that constraint
	 * is missing.
	 */
	protected List<DomReportField> getReportFields(Map<String, Object> constraints) {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field = null;

		field = new DomReportField("deanery_name",   Resources.getString("report.membersbyyear.deanery.name"));
		list.add(field);
		
		field = new DomReportField("congregation_name",   Resources.getString("report.membersbyyear.congregation.name"));
		list.add(field);
		
		String year = "year";
		Object year_v = null;
		
		for(int i = 1; i <= 10; i ++){
			
			year_v = constraints.get(year + i);
			field = new DomReportField(year + i, (year_v != null) ? year_v.toString() : "");
			list.add(field);
			
		}

		return list;
	}

	protected List<DomReportField> getReportFields() {
		return null;
	}
	
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, final IProgressMonitor pm)
		throws SQLException {
	
		List<DomReportField> fields = getReportFields(constraints);	
		
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM " +
		"get_memberbyyear(?,?,?,?,?,?,?,?,?,?)";
		Object deanery = constraints.get("deanery_id");
		Object congregation = constraints.get("congregation_id");
		if(deanery != null || congregation != null) {
			sql += " WHERE";
			if(deanery != null) sql += " deanery_id = ?";
			if(congregation != null) {
				if(deanery != null) sql += " AND";
				sql += " congregation_id = ?";
			}
		}
		
       	PreparedStatement ps = Session.prepareStatement(sql);
		
		String year = "year";
		Object year_v = null;
		
		for(int i = 1; i <= 10; i ++){
			
			year_v = constraints.get(year + i);
			// All ten year arguments are bound by position, including null when a yearN constraint
			// is missing.
			ps.setObject(i, year_v);
		}
		
		// the ten year parameters occupy indexes 1..10
		if(deanery != null || congregation != null) {
			// Filter placeholders come after the ten function arguments, so deanery alone binds
			// index 11, while both filters bind 11 and 12.
			int i = 11;
			if(deanery != null) ps.setObject(i++, deanery);
			if(congregation != null) ps.setObject(i++, congregation);
		}
		
		MultiRSDataSource dataSource = new MultiRSDataSource();
		ResultSet rs = ps.executeQuery();
		
		// Every returned row is added unsorted, with no progress or cancellation handling.
		while(rs.next()) {
			dataSource.add(rs, fields);
		}
		rs.close();
		ps.close();

		return dataSource;
	}

	public String getReportPath() {
		return "eelk/koguja/reports/membersbyyear.jasper";
	}

}
