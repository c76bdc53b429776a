/*
 * Builds a participant report for one kind of event, with the subclass supplying the event type
 * that names both the key column and the database view. getReportFields defines the columns, and
 * doQuery runs one query per selected id and gathers every row into one sorted data source for the
 * compiled report.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.report.report.DataSourceRowComparator;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;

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

public abstract class SeqReportEventParticipants extends SeqDefaultReport {

	public SeqReportEventParticipants(Shell parent, List<Result> results) {
		super(parent, "", results); //$NON-NLS-1$
	}

	/**
	 * Reports completion at once without doing any work.
	 */
	protected SeqResult exec() {
		return SeqResult.SeqCompleted;
	}

	protected List<DomReportField> getReportFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		
		// The key column is named after the event type, so a type "x" gives x_id, the same column
		// doQuery filters on.
		field = new DomReportField(getEventType() + "_id", "report.eventlist" + getEventType() + "_id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		list.add(field);
		field = new DomReportField("firstname", "report.eventlist.firstname"); //$NON-NLS-1$ //$NON-NLS-2$
		list.add(field);
		field = new DomReportField("lastname", "report.eventlist.lastname"); //$NON-NLS-1$ //$NON-NLS-2$
		list.add(field);
		
		return list;
	}

	@Override
	protected JRDataSource doQuery(final List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor monitor) throws SQLException {
		List<DomReportField> fields = getReportFields();
		
    	// For type "x" this reads v_report_xlist_participants, and the statement is prepared once
    	// and reused for each id.
    	String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_" + getEventType() + "list_participants "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql = sql + " WHERE " + getEventType() + "_id = ?"; //$NON-NLS-1$ //$NON-NLS-2$
        PreparedStatement ps = Session.prepareStatement(sql);
        try {
            MultiRSDataSource dataSource = new MultiRSDataSource();
    
            @SuppressWarnings("unchecked")
			List<Object> ids = (List<Object>)constraints.get("id"); //$NON-NLS-1$
            Iterator<Object> iterator = ids.iterator();
            while(true) {
                if (!iterator.hasNext()) break;
                Object id = iterator.next();
                if (id instanceof Integer) {
                    ps.setInt(1, (Integer)id);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) dataSource.add(rs, fields);
                    rs.close();
                }
                monitor.worked(1);
                // A cancel returns null rather than the rows gathered so far.
                if (monitor.isCanceled()) return null;
            }
            // Sorting runs after all ids are merged, so the order spans the whole result.
            Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
            return dataSource;
        }
		finally {
            ps.close();
		}
	}
	
	@Override
	protected String getReportPath() {
		return "eelk/koguja/reports/eventparticipants.jasper"; //$NON-NLS-1$
	}
	
	/**
	 * The returned value is joined into the SQL text directly, not bound as a parameter.
	 */
	protected abstract String getEventType();
}
