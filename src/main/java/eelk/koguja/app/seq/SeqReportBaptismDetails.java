/*
 * Produces the baptism details report. doQuery reads one row per selected id from the baptism
 * details view, in the columns listed by getReportFields, and sorts the rows by the order from the
 * setup dialog. The same field list serves as the selected columns and as the sort choices, so
 * adding a field changes both. The second constructor lets callers skip the setup dialog.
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

/**
 * report sequence
 */
public class SeqReportBaptismDetails extends SeqDefaultReport {
    
    /**
     * constructor
     */
    public SeqReportBaptismDetails(Shell parent, List<Result> results) {
        // Shows the setup dialog by default.
        super(parent, Resources.getString("report.baptismdetails"), results);
    }

    /**
     * constructor
     */
    public SeqReportBaptismDetails(Shell parent, List<Result> results, boolean configure) {
        super(parent, Resources.getString("report.baptismdetails"), results, configure);
    }

    /** {@inheritDoc} */
    @Override
    protected List<DomReportField> getReportFields() {
        // Each column name must exist in v_report_baptismdetails, because toColumnNames joins
        // these names with commas straight into the SELECT list, in this order.
        List<DomReportField> list = new ArrayList<DomReportField>();
        DomReportField field;

        field = new DomReportField("baptism_state", Resources.getString("report.baptismdetails.baptism.state"));
        list.add(field);
        
        field = new DomReportField("baptism_applicationdate", Resources.getString("report.baptismdetails.baptism.applicationdate"));
        list.add(field);
        
        field = new DomReportField("baptism_eventdate", Resources.getString("report.baptismdetails.baptism.eventdate"));
        list.add(field);
        
        field = new DomReportField("baptism_eventstarttime", Resources.getString("report.baptismdetails.baptism.eventstarttime"));
        list.add(field);
        
        field = new DomReportField("baptism_eventendtime", Resources.getString("report.baptismdetails.baptism.eventendtime"));
        list.add(field);

        field = new DomReportField("officiant", Resources.getString("report.baptismdetails.officiant"));
        list.add(field);
        
        field = new DomReportField("baptism_congregation", Resources.getString("report.baptismdetails.baptism.congregation"));
        list.add(field);
        
        // baptised person
        field = new DomReportField("person_lastname", Resources.getString("report.baptismdetails.person.lastname"));
        list.add(field);
        
        field = new DomReportField("person_firstname", Resources.getString("report.baptismdetails.person.firstname"));
        list.add(field);
        
        field = new DomReportField("person_code", Resources.getString("report.baptismdetails.person.code"));
        list.add(field);
        
        field = new DomReportField("person_dateofbirth", Resources.getString("report.baptismdetails.person.dateofbirth"));
        list.add(field);

        // godparents
        field = new DomReportField("godparents", Resources.getString("report.baptismdetails.godparents"));
        list.add(field);

        field = new DomReportField("location_name", Resources.getString("report.baptismdetails.location.name"));
        list.add(field);

        field = new DomReportField("baptism_legitimation", Resources.getString("report.baptismdetails.legitimation"));
        list.add(field);
        
        field = new DomReportField("baptism_comment", Resources.getString("report.baptismdetails.comment"));
        list.add(field);

        return list;
    }

    /** {@inheritDoc} */
    @Override
    protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor p) throws SQLException {
        List<DomReportField> fields = this.getReportFields();
        String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_baptismdetails  WHERE id = ?";
        // The statement is prepared once and reused with each id; finally closes it on every exit,
        // including the cancel return.
        PreparedStatement ps = Session.prepareStatement(sql);
        try {
            MultiRSDataSource dataSource = new MultiRSDataSource();

            // Ids that are not Integer are skipped but still count as one unit of progress,
            // matching the per-result total set in exec.
            List<?> ids = (List<?>) constraints.get("id");
            for (Object id : ids) {
                if (id instanceof Integer) {
                    ps.setInt(1, (Integer) id);
                    ResultSet rs = ps.executeQuery();
                    // An id with no matching row is skipped, so the report can hold fewer rows
                    // than results were passed in.
                    if (rs.next()) {
                        dataSource.add(rs, fields);
                    }
                    rs.close();
                }
                p.worked(1);
                if (p.isCanceled()) {
                    // Returning null makes exec end with SeqCancelled and no report.
                    return null;
                }
            }
            
            // orderFields comes from dlgSetup and is null when there is none; rows that compare
            // equal keep their query order, since Collections.sort is stable.
            Collections.sort(dataSource.data, new DataSourceRowComparator(orderFields));
            
            return dataSource;
        } finally {
            ps.close();
        }
    }



    /** {@inheritDoc} */
    @Override
    public String getReportPath() {
        // Also read during base construction to derive the preference keys, so it returns a
        // constant.
        return "eelk/koguja/reports/baptismdetails.jasper";
    }

}
