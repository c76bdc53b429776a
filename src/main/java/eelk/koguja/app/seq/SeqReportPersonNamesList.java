/*
 * Builds a person names list report. getReportFields names four columns with localized labels.
 * doQuery reads those columns from the v_report_personlist view, one person id at a time, into a
 * MultiRSDataSource and sorts the rows. getReportPath gives the compiled Jasper template. The same
 * field list serves as the SQL select list and is passed to the data source.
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

public class SeqReportPersonNamesList extends SeqDefaultReport
{
	public SeqReportPersonNamesList(Shell parent, List<Result> results)
	{
		super(parent, Resources.getString("report.personnameslist"), results);
	}

	/**
	 * The list order sets the column order of the generated SELECT, and each name must exist as a
	 * column of v_report_personlist.
	 */
	protected List<DomReportField> getReportFields()
	{
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		
		field = new DomReportField("firstname", Resources.getString("report.personlist.firstname"));
		list.add(field);
		field = new DomReportField("lastname", Resources.getString("report.personlist.lastname"));
		list.add(field);
		field = new DomReportField("personcode", Resources.getString("report.personlist.code"));
		list.add(field);
		field = new DomReportField("dateofbirth", Resources.getString("report.personlist.dateofbirth"));
		list.add(field);
		
		return list;
	}
	
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String,Object> constraints, final IProgressMonitor p) throws SQLException
	{
		List<DomReportField> fields = getReportFields();

		// The four field names become the select list before FROM v_report_personlist WHERE id =
		// ?, so one prepared statement is reused for every id.
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") +
		" FROM v_report_personlist  WHERE " + "id = ?";

		PreparedStatement ps = Session.prepareStatement(sql);
		try
		{
			MultiRSDataSource dataSource = new MultiRSDataSource();
			// The constraints map must hold a list under "id". Entries that are not Integer are
			// skipped but still advance the progress monitor by one.
			List<?> ids = (List<?>) constraints.get("id");
			for (Object id : ids)
			{
				if (id instanceof Integer)
				{
					ps.setInt(1, (Integer)id);
					ResultSet rs = ps.executeQuery();
					// Only the first row per id is taken, and an id with no row adds nothing.
					if (rs.next())
					{
						dataSource.add(rs, fields);
					}
					rs.close();
				}
				p.worked(1);
				if (p.isCanceled())
				{
					// Cancelling returns null rather than a partial data source, and the finally
					// block still closes the statement.
					return null;
				}
			}
			// Rows are sorted once, after all ids are read, by the caller's order fields rather
			// than by id order.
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
		return "eelk/koguja/reports/personnameslist.jasper";
	}
}
