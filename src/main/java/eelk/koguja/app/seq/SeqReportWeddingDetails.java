/*
 * Builds a wedding details report. getReportFields lists twenty-one columns with localized labels.
 * doQuery selects exactly those columns from the v_report_weddingdetails view once per id,
 * collects the first row of each into a MultiRSDataSource and sorts it by the requested order
 * fields. getReportPath names the Jasper template that renders the result. The same field list
 * both builds the SELECT and is passed to the data source, so the field names tie the query to the
 * data source.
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

public class SeqReportWeddingDetails extends SeqDefaultReport
{
	public SeqReportWeddingDetails(Shell parent, List<Result> results)
	{
		super(parent, Resources.getString("report.weddingdetails"), results);
	}
	/**
	 * Works like the two-argument constructor but passes initConstraints unchanged to the
	 * superclass.
	 */
	public SeqReportWeddingDetails(Shell parent, List<Result> results, boolean initConstraints)
	{
		super(parent, Resources.getString("report.weddingdetails"), results, initConstraints);
	}

	/**
	 * The order here sets the column order of the generated SELECT, and every name must exist as a
	 * column of v_report_weddingdetails.
	 */
	protected List<DomReportField> getReportFields()
	{
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		
		field = new DomReportField("wedding_state", Resources.getString("report.weddingdetails.wedding.state"));
		list.add(field);
		field = new DomReportField("wedding_applicationdate", Resources.getString("report.weddingdetails.wedding.applicationdate"));
		list.add(field);
		field = new DomReportField("wedding_eventdate", Resources.getString("report.weddingdetails.wedding.eventdate"));
		list.add(field);
		field = new DomReportField("wedding_eventstarttime", Resources.getString("report.weddingdetails.wedding.eventstarttime"));
		list.add(field);
		field = new DomReportField("wedding_eventendtime", Resources.getString("report.weddingdetails.wedding.eventendtime"));
		list.add(field);

		field = new DomReportField("officiant", Resources.getString("report.weddingdetails.officiant"));
		list.add(field);
		field = new DomReportField("wedding_congregation", Resources.getString("report.weddingdetails.wedding.congregation"));
		list.add(field);

		// Bride and groom labels join a role label and a detail label with " - ", so role R and
		// detail L give "R - L". This tells the two persons' otherwise alike columns apart.
		field = new DomReportField("bride_lastname", Resources.getString("report.weddingdetails.bride") + " - " + Resources.getString("report.weddingdetails.bride.lastname"));
		list.add(field);
		field = new DomReportField("bride_firstname", Resources.getString("report.weddingdetails.bride") + " - " + Resources.getString("report.weddingdetails.bride.firstname"));
		list.add(field);
		field = new DomReportField("bride_code", Resources.getString("report.weddingdetails.bride") + " - " + Resources.getString("report.weddingdetails.bride.code"));
		list.add(field);
		field = new DomReportField("bride_dateofbirth", Resources.getString("report.weddingdetails.bride") + " - " + Resources.getString("report.weddingdetails.bride.dateofbirth"));
		list.add(field);

		field = new DomReportField("groom_lastname", Resources.getString("report.weddingdetails.groom") + " - " + Resources.getString("report.weddingdetails.groom.lastname"));
		list.add(field);
		field = new DomReportField("groom_firstname", Resources.getString("report.weddingdetails.groom") + " - " + Resources.getString("report.weddingdetails.groom.firstname"));
		list.add(field);
		field = new DomReportField("groom_code", Resources.getString("report.weddingdetails.groom") + " - " + Resources.getString("report.weddingdetails.groom.code"));
		list.add(field);
		field = new DomReportField("groom_dateofbirth", Resources.getString("report.weddingdetails.groom") + " - " + Resources.getString("report.weddingdetails.groom.dateofbirth"));
		list.add(field);

		// The registration, certificate, location, legitimation and comment columns follow the
		// person columns and come last in the select list.
		field = new DomReportField("wedding_registrationdate", Resources.getString("report.weddingdetails.wedding.registrationdate"));
		list.add(field);
		field = new DomReportField("wedding_registrationlocation", Resources.getString("report.weddingdetails.wedding.registrationlocation"));
		list.add(field);
		field = new DomReportField("wedding_certno", Resources.getString("report.weddingdetails.wedding.certno"));
		list.add(field);
		field = new DomReportField("location_name", Resources.getString("report.weddingdetails.location.name"));
		list.add(field);
		field = new DomReportField("wedding_legitimation", Resources.getString("report.weddingdetails.wedding.legitimation"));
		list.add(field);
		field = new DomReportField("wedding_comment", Resources.getString("report.weddingdetails.wedding.comment"));
		list.add(field);

		return list;
	}
	
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String,Object> constraints, final IProgressMonitor p) throws SQLException
	{
		List<DomReportField> fields = getReportFields();

		// The twenty-one names become the select list before FROM v_report_weddingdetails WHERE id
		// = ?. The statement is prepared once and rebound for each id.
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") +
		" FROM v_report_weddingdetails  WHERE " + "id = ?";

		PreparedStatement ps = Session.prepareStatement(sql);
		try
		{
			MultiRSDataSource dataSource = new MultiRSDataSource();
			// The constraints map must hold a list under "id". Non-Integer entries are skipped but
			// still advance progress by one unit, so the monitor counts every list entry.
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id : ids)
			{
				if (id instanceof Integer)
				{
					ps.setInt(1, (Integer)id);
					ResultSet rs = ps.executeQuery();
					// Only the first row per id is read, and an id with no row adds nothing to the
					// data source.
					if (rs.next())
					{
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				p.worked(1);
				if (p.isCanceled())
				{
					// Cancelling returns null rather than the rows gathered so far, and finally
					// still closes the prepared statement.
					return null;
				}
			}
			// Rows are ordered by the caller's order fields after every id is read, so the result
			// order does not follow the id list.
			Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
			return dataSource;
		}
		finally
		{
			ps.close();
		}
	}
	@Override
	public String getReportPath()
	{
		return "eelk/koguja/reports/weddingdetails.jasper";
	}
}
