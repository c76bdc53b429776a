/*
 * Produces rows for the wide person contact list layout, using the same query and sort logic as
 * SeqReportPersonContactsList. For each person id in the constraints it runs one query on the
 * contact view that selects the seven contact columns. For each chosen sort key not among them, it
 * adds a computed date column and joins the matching event view where needed. The rows land in a
 * MultiRSDataSource and are sorted in memory before the layout named by getReportPath renders
 * them.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.report.report.DataSourceRowComparator;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class SeqReportPersonContactsListWide extends SeqDefaultReport {

	public SeqReportPersonContactsListWide(Shell parent, List<Result> results) {
		super(parent, Resources.getString("report.personnameslist"), results);
	}

	/**
	 * Nine sort-only keys follow the contact columns; doQuery leaves them out of the SELECT unless
	 * the user orders by them, so they cost a join only when used.
	 */
	@Override
	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		list.addAll(getReportResultFields());
		DomReportField field;
		field = new DomReportField("birth_day",
				Resources.getString("report.personcontactslist.birth.day"));
		list.add(field);
		field = new DomReportField("baptism",
				Resources.getString("report.personcontactslist.baptism"));
		list.add(field);
		field = new DomReportField("baptism_day",
				Resources.getString("report.personcontactslist.baptism.day"));
		list.add(field);
		field = new DomReportField("confirmation",
				Resources.getString("report.personcontactslist.confirmation"));
		list.add(field);
		field = new DomReportField("confirmation_day",
				Resources.getString("report.personcontactslist.confirmation.day"));
		list.add(field);
		field = new DomReportField("wedding",
				Resources.getString("report.personcontactslist.wedding"));
		list.add(field);
		field = new DomReportField("wedding_day",
				Resources.getString("report.personcontactslist.wedding.day"));
		list.add(field);
		field = new DomReportField("funeral",
				Resources.getString("report.personcontactslist.funeral"));
		list.add(field);
		field = new DomReportField("funeral_day",
				Resources.getString("report.personcontactslist.funeral.day"));
		list.add(field);
		return list;
	}
	
	/**
	 * Always-selected columns; order fields matching one of these need no extra SQL in doQuery.
	 */
	protected List<DomReportField> getReportResultFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		field = new DomReportField("firstname",
				Resources.getString("report.personlist.firstname"));
		list.add(field);
		field = new DomReportField("lastname",
				Resources.getString("report.personlist.lastname"));
		list.add(field);
		field = new DomReportField("code",
				Resources.getString("report.personlist.code"));
		list.add(field);
		field = new DomReportField("birthdate",
				Resources.getString("report.personlist.dateofbirth"));
		list.add(field);
		field = new DomReportField("address",
				Resources.getString("report.personlist.address"));
		list.add(field);
		field = new DomReportField("phone",
				Resources.getString("report.personlist.phone"));
		list.add(field);
		field = new DomReportField("email",
				Resources.getString("report.personlist.email"));
		list.add(field);
		return list;
	}

	/**
	 * Needs a list under "id" in constraints; returns null if the monitor is cancelled mid-loop,
	 * after finally closes the statement.
	 */
	@Override
	protected JRDataSource doQuery(List<DomReportField> orderFields,
			Map<String, Object> constraints, IProgressMonitor p) throws SQLException {
		List<DomReportField> fields = getReportResultFields();
		List<DomReportField> allSelectFields = new ArrayList<DomReportField>();
		allSelectFields.addAll(fields);
		Set<String> selectSortFields = new HashSet<String>();
		Set<String> sortViews = new HashSet<String>();
		// Only sort fields missing from the contact columns get SQL; each column name can match at
		// most one case below.
		for(DomReportField order : orderFields) {
			if(!fields.contains(order)) {
				if(order.getColumnName().equals("birth_day")) {
					// Shifts the birthdate into the current year: a 1975 birthdate in a 2024 run
					// gets 49 years added, keeping month and day, so birth_day orders by position
					// in the calendar year.
					selectSortFields.add("DATE (birthdate + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM birthdate)) * INTERVAL '1 year') AS birth_day");
				}
				if(order.getColumnName().equals("baptism") || order.getColumnName().equals("baptism_day")) {
					// Adding the same join string twice leaves one entry in the set, so baptism
					// plus baptism_day still join bap once.
					sortViews.add("LEFT JOIN v_my_baptisms AS bap ON bap.person_id=p.id");
					if(order.getColumnName().equals("baptism")) {
						selectSortFields.add("bap.event_date AS baptism");
					} else {
						selectSortFields.add("DATE (bap.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM bap.event_date)) * INTERVAL '1 year') AS baptism_day");
					}
				}
				if(order.getColumnName().equals("confirmation") || order.getColumnName().equals("confirmation_day")) {
					sortViews.add("LEFT JOIN v_my_confirmations AS conf ON conf.person_id=p.id");
					if(order.getColumnName().equals("confirmation")) {
						selectSortFields.add("conf.event_date AS confirmation");
					} else {
						selectSortFields.add("DATE (conf.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM conf.event_date)) * INTERVAL '1 year') AS confirmation_day");
					}
				}
				if(order.getColumnName().equals("wedding") || order.getColumnName().equals("wedding_day")) {
					// Joins on either spouse id; the loop below keeps only the first row per id
					// when several weddings match.
					sortViews.add("LEFT JOIN v_my_weddings AS wed ON (wed.bride_id=p.id OR wed.groom_id=p.id)");
					if(order.getColumnName().equals("wedding")) {
						selectSortFields.add("wed.event_date AS wedding");
					} else {
						selectSortFields.add("DATE (wed.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM wed.event_date)) * INTERVAL '1 year') AS wedding_day");
					}
				}
				if(order.getColumnName().equals("funeral") || order.getColumnName().equals("funeral_day")) {
					sortViews.add("LEFT JOIN v_my_funerals AS fun ON fun.person_id=p.id");
					if(order.getColumnName().equals("funeral")) {
						selectSortFields.add("fun.event_date AS funeral");
					} else {
						selectSortFields.add("DATE (fun.event_date + (EXTRACT(YEAR FROM CURRENT_DATE) - EXTRACT(YEAR FROM fun.event_date)) * INTERVAL '1 year') AS funeral_day");
					}
				}
				
				// Listing the order field here makes the data source read its aliased column as
				// well.
				allSelectFields.add(order);
			}
		}
		StringBuilder views = new StringBuilder();
		for(String view : sortViews) {
			views.append(view).append(" ");
		}
		
		
		// No comma is added when no sort expressions exist; p.id is bound per query.
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",")
				+ (!selectSortFields.isEmpty() ? ","
						+ Util.setToStr(selectSortFields) : "")
				+ " FROM v_report_personcontactslist AS p " + views + " WHERE p.id = ?";
		
		PreparedStatement ps = Session.prepareStatement(sql);
		try {
			MultiRSDataSource dataSource = new MultiRSDataSource();
			List<?> ids = (List<?>) constraints.get("id");
			// Each list entry costs one progress unit, even when it is not an Integer and no query
			// runs.
			for (Object id : ids) {
				if (id instanceof Integer) {
					ps.setInt(1, (Integer) id);
					ResultSet rs = ps.executeQuery();
					// A missing person adds no row rather than an empty one.
					if (rs.next()) {
						dataSource.add(rs, allSelectFields);
					}
					rs.close();
				}
				p.worked(1);
				if (p.isCanceled())
					return null;
			}
			// Sorting happens after all rows are read, independent of id order.
			Collections.sort(dataSource.data, new DataSourceRowComparator(
					orderFields));
			return dataSource;
		} finally {
			ps.close();
		}
	}

	@Override
	public String getReportPath() {
		// Only this path differs from the narrower contact list.
		return "eelk/koguja/reports/personcontactslist_wide.jasper";
	}

}
