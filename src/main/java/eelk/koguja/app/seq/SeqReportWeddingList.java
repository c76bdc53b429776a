/*
 * Builds the wedding-list report: the column list, a query per selected record and the path of the
 * compiled report layout. getReportFields defines the database columns and their localized
 * captions, and doQuery reuses that same list both to build the SELECT clause and to copy each row
 * into the data source. The inherited report machinery (SeqDefaultReport) supplies the order
 * fields, constraints and progress monitor that doQuery consumes. The resulting rows are sorted in
 * memory before being returned.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Report sequence for a list of weddings, opened with the results the user selected and titled
 * from the "report.weddinglist" resource.
 */
public class SeqReportWeddingList extends SeqDefaultReport {
//––– Construction ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
	public SeqReportWeddingList(Shell parent, List<Result> selectedResults)
	{
		super(parent, Resources.getString("report.weddinglist"), selectedResults);
	}


//––– Methods ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
	
	
	@Override
	protected List<DomReportField> getReportFields() 
	{
		List<DomReportField> list = new ArrayList<DomReportField>();

		DomReportField f;
		
		f = new DomReportField("bride_firstname", Resources.getString("report.weddinglist.bride.firstname"));
		list.add(f);
		
		f = new DomReportField("doc_nr", Resources.getString("report.weddinglist.docNr"));
		list.add(f);
		
		f = new DomReportField("bride_lastname", Resources.getString("report.weddinglist.bride.lastname"));
		list.add(f);

		f = new DomReportField("groom_firstname", Resources.getString("report.weddinglist.groom.firstname"));
		list.add(f);
		
		f = new DomReportField("groom_lastname", Resources.getString("report.weddinglist.groom.lastname"));
		list.add(f);
		
		f = new DomReportField("bride_fathersname", Resources.getString("report.weddinglist.bride.fathersname"));
		list.add(f);
		
		f = new DomReportField("groom_fathersname", Resources.getString("report.weddinglist.groom.fathersname"));
		list.add(f);
		
		f = new DomReportField("bride_religion", Resources.getString("report.weddinglist.bride.religion"));
		list.add(f);
		
		f = new DomReportField("groom_religion", Resources.getString("report.weddinglist.groom.religion"));
		list.add(f);
		
		f = new DomReportField("bride_residence", Resources.getString("report.weddinglist.bride.residence"));
		list.add(f);
		
		f = new DomReportField("groom_residence", Resources.getString("report.weddinglist.groom.residence"));
		list.add(f);
		
		f = new DomReportField("bride_profession", Resources.getString("report.weddinglist.bride.profession"));
		list.add(f);
		
		f = new DomReportField("groom_profession", Resources.getString("report.weddinglist.groom.profession"));
		list.add(f);
		
		f = new DomReportField("bride_dateofbirth", Resources.getString("report.weddinglist.bride.dateofbirth"));
		list.add(f);
		
		f = new DomReportField("groom_dateofbirth", Resources.getString("report.weddinglist.groom.dateofbirth"));
		list.add(f);
		
		f = new DomReportField("bride_placeofbirth", Resources.getString("report.weddinglist.bride.placeofbirth"));
		list.add(f);
		
		f = new DomReportField("groom_placeofbirth", Resources.getString("report.weddinglist.groom.placeofbirth"));
		list.add(f);
		
		f = new DomReportField("bride_confirmationdate", Resources.getString("report.weddinglist.bride.confirmationdate"));
		list.add(f);
		
		f = new DomReportField("groom_confirmationdate", Resources.getString("report.weddinglist.groom.confirmationdate"));
		list.add(f);
		
		f = new DomReportField("bride_confirmation_congregation", Resources.getString("report.weddinglist.bride.confirmation.congregation"));
		list.add(f);
		
		f = new DomReportField("groom_confirmation_congregation", Resources.getString("report.weddinglist.groom.confirmation.congregation"));
		list.add(f);
		
		f = new DomReportField("bride_previous_congregation", Resources.getString("report.weddinglist.bride.previous.congregation"));
		list.add(f);
		
		f = new DomReportField("groom_previous_congregation", Resources.getString("report.weddinglist.groom.previous.congregation"));
		list.add(f);
		
		f = new DomReportField("congregation_after_wed", Resources.getString("report.weddinglist.congregation.after.wed"));
		list.add(f);
		
		f = new DomReportField("bride_prewed_maritalstatus", Resources.getString("report.weddinglist.bride.prewed.maritalstatus"));
		list.add(f);
		
		f = new DomReportField("groom_prewed_maritalstatus", Resources.getString("report.weddinglist.groom.prewed.maritalstatus"));
		list.add(f);
		
		f = new DomReportField("marriage_reg_date", Resources.getString("report.weddinglist.marriage.reg.date"));
		list.add(f);
		
		f = new DomReportField("marriage_reg_place", Resources.getString("report.weddinglist.marriage.reg.place"));
		list.add(f);
		
		f = new DomReportField("marriage_cert_no", Resources.getString("report.weddinglist.marriage.cert.no"));
		list.add(f);
		
		f = new DomReportField("marriage_date", Resources.getString("report.weddinglist.marriage.date"));
		list.add(f);
		
		f = new DomReportField("marriage_place", Resources.getString("report.weddinglist.marriage.place"));
		list.add(f);
		
		f = new DomReportField("officiant_firstname", Resources.getString("report.weddinglist.officiant.firstname"));
		list.add(f);
		
		f = new DomReportField("officiant_lastname", Resources.getString("report.weddinglist.officiant.lastname"));
		list.add(f);

		f = new DomReportField("comment", Resources.getString("report.weddinglist.comment"));
		list.add(f);

		return list;
	}
	
	@Override
	protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String,Object> constraints, IProgressMonitor monitor) throws SQLException 
	{
		List<DomReportField> fields = getReportFields();
		// For example, the first three fields give "SELECT
		// bride_firstname,doc_nr,bride_lastname,..." with a single id parameter bound per loop
		// pass below.
		String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_weddinglist  WHERE id = ?";
		// One prepared statement serves every id in the loop; the finally block closes it on
		// normal return, on cancel and on SQLException.
		PreparedStatement ps = Session.prepareStatement(sql);
		try
		{
			MultiRSDataSource ds = new MultiRSDataSource();
			// Precondition: constraints must hold a List under "id", otherwise the cast or the
			// iterator call fails before any row is read.
			List<?> personIDs = (List<?>)constraints.get("id");
			ResultSet rs;
			Object o;
			for (Iterator<?> it = personIDs.iterator(); it.hasNext();) 
			{
				o = it.next();
				// Entries that are not Integer are skipped without a query, but still advance the
				// progress monitor below.
				if (o instanceof Integer)
				{
					ps.setInt(1, (Integer)o);
					rs = ps.executeQuery();
					// Only the first matching row per id is added; an id with no row in the view
					// contributes nothing.
					if (rs.next())
						ds.add(rs, fields);
					rs.close();
				}
				monitor.worked(1);
				// Cancelling discards the rows gathered so far and returns null instead of a
				// partial data source.
				if (monitor.isCanceled()) return null;
			}
			// Rows are sorted in memory by the user-chosen order fields, because each row came
			// from its own query and the SQL has no ORDER BY.
			Collections.sort(ds.data, new DataSourceRowComparator(orderFields));
			return ds;
		}
		finally
		{
			ps.close();
		}
				
	}

	@Override
	public String getReportPath() {
		// Classpath location of the compiled Jasper layout that renders the data source built by
		// doQuery.
		return "eelk/koguja/reports/weddinglist.jasper";
	}
}
