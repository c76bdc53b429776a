/*
 * Builds address labels. doQuery loads each selected person's row from the person list view, keeps
 * only rows with an address, sorts them, and then folds the rows into one record per label. In
 * compact mode, consecutive rows sharing an address_id merge into a single label whose persons
 * value lists every name, so sorting must place those rows next to each other; otherwise each
 * person gets a separate label. getReportFields offers the address columns as sort keys, while
 * getAllFields defines the columns actually selected.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.report.report.DataSourceRowComparator;
import eelk.koguja.app.report.report.MultiRSDataSource;
import eelk.koguja.app.report.report.ReportItem;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * report sequence
 */
public class SeqReportAddressLabels extends SeqDefaultReport {
    /**
     * When true, people at the same address share one label.
     */
    private boolean compact = true;
    
    /**
     * constructor
     */
    public SeqReportAddressLabels(Shell parent, List<Result> results, boolean compact) {
        // The setup dialog is always enabled for this report.
        super(parent, Resources.getString("report.addresslabels"), results, true);
        this.compact = compact;
    }

    /** {@inheritDoc} */
    @Override
    protected List<DomReportField> getReportFields() {
        List<DomReportField> list = new ArrayList<DomReportField>();
        DomReportField field;

        field = new DomReportField("address_country", Resources.getString("report.personlist.address.country"));
        list.add(field);

        field = new DomReportField("address_city", Resources.getString("report.personlist.address.city"));
        list.add(field);

        field = new DomReportField("address_street", Resources.getString("report.personlist.address.street"));
        list.add(field);

        field = new DomReportField("address_house", Resources.getString("report.personlist.address.house"));
        list.add(field);

        field = new DomReportField("address_postcode", Resources.getString("report.personlist.address.postcode"));
        list.add(field);
        
        field = new DomReportField("address_id", Resources.getString("report.personlist.address"));
        list.add(field);

        return list;
    }

    /** all fields queried for the labels */
    protected List<DomReportField> getAllFields() {
        List<DomReportField> list = new ArrayList<DomReportField>();
        DomReportField field;
        
        field = new DomReportField("firstname", Resources.getString("report.personlist.firstname"));
        list.add(field);
        
        field = new DomReportField("lastname", Resources.getString("report.personlist.lastname"));
        list.add(field);

        field = new DomReportField("age", Resources.getString("report.personlist.age"));
        list.add(field);
        
        
        field = new DomReportField("address_id", Resources.getString("report.personlist.address"));
        list.add(field);
        
        field = new DomReportField("address_street", Resources.getString("report.personlist.address.street"));
        list.add(field);

        field = new DomReportField("address_house", Resources.getString("report.personlist.address.house"));
        list.add(field);

        field = new DomReportField("address_city", Resources.getString("report.personlist.address.city"));
        list.add(field);

        field = new DomReportField("address_postcode", Resources.getString("report.personlist.address.postcode"));
        list.add(field);

        field = new DomReportField("address_country", Resources.getString("report.personlist.address.country"));
        list.add(field);

        return list;
    }


    /** {@inheritDoc} */
    @Override
    protected JRDataSource doQuery(List<DomReportField> orderFields, Map<String, Object> constraints, IProgressMonitor p) throws SQLException {
        List<DomReportField> fields = this.getAllFields();
        // One prepared statement is reused for every id; the finally block closes it on every
        // exit, including the early return on cancel.
        String sql = "SELECT " + DomReportField.toColumnNames(fields, ",") + " FROM v_report_personlist  WHERE id = ?";
        PreparedStatement ps = Session.prepareStatement(sql);
        try {
            MultiRSDataSource dataSource = new MultiRSDataSource();

            // Uses the id list from createConstraints; entries that are not Integer are skipped
            // but still count as one unit of progress.
            List<?> ids = (List<?>) constraints.get("id");
            for (Object id : ids) {
                if (id instanceof Integer) {
                    ps.setInt(1, (Integer) id);
                    ResultSet rs = ps.executeQuery();
                    // only persons with an address get a label
                    if (rs.next() && rs.getString("address_id") != null) {
                        dataSource.add(rs, fields);
                    }
                    rs.close();
                }
                p.worked(1);
                if (p.isCanceled()) {
                    // A null result makes exec report cancellation instead of starting the report.
                    return null;
                }
            }
            
            // Sorting is skipped only when labels are not compact and no order was given, leaving
            // rows in result order.
            if (compact || orderFields != null) {
                List<DomReportField> sort = null;
                DomReportField repField = null;
                // An empty or missing order falls back to the address columns from
                // getReportFields, country first and address_id last, which brings equal addresses
                // together.
                if (orderFields!=null && !orderFields.isEmpty()) {
                    sort = orderFields;
                } else {
                    sort = getReportFields();
                }
                // address_id is appended after the chosen keys so that rows equal on those keys
                // but at different addresses do not interleave; lastname goes last to order names
                // within a label.
                if (compact) {
                    repField = new DomReportField("address_id", null);
                    repField.setAsc(true);
                    sort.add(repField);
                }
                repField = new DomReportField("lastname", null);
                repField.setAsc(true);
                sort.add(repField);
                // The rows are sorted in place before the loop below reads them with next().
                Collections.sort(dataSource.data, new DataSourceRowComparator(sort));
            }
            
            MultiRSDataSource outDataSource = new MultiRSDataSource();
            
            Map<String, ReportItem> lastMap = null; 
            try {
                while (dataSource.next()) {
                    // Merges only in compact mode and only when address_id equals that of the
                    // previous block. If the chosen sort leaves same-address rows apart, each run
                    // of them forms its own label.
                    if (compact && lastMap!=null && dataSource.getField("address_id").getValue().equals(lastMap.get("address_id").getValue())) {
                        // same address: append the person to the previous block
                        ReportItem oldPersons = lastMap.get("persons");
                        // Example: a block holding "A X" followed by a row for B X at the same
                        // address yields "A X, B X"; the persons entry is replaced with a new
                        // ReportItem rather than edited.
                        String person = oldPersons.getValue() + ", " + 
                            dataSource.getField("firstname").getValue() + " " +
                            dataSource.getField("lastname").getValue();
                        lastMap.put("persons", new ReportItem(person, person));
                    } else {
                        // new address block is starting
                        Map<String, ReportItem> map = new HashMap<String, ReportItem>();
                        for (DomReportField field: fields) {
                            if (!field.getColumnName().equals("firstname") && !field.getColumnName().equals("age")) {
                                if (field.getColumnName().equals("lastname")) {
                                    // build new person entry
                                    String person = dataSource.getField("firstname").getValue() + " " + 
                                        dataSource.getField("lastname").getValue();
                                    map.put("persons", new ReportItem(person, person));
                                } else {
                                    map.put(field.getColumnName(), dataSource.getField(field.getColumnName()));    
                                }
                            } 
                        }
                        outDataSource.add(map);
                        lastMap = map;
                    }
                }
            } catch (JRException e) {
                // On a read error, the labels gathered so far are still returned.
                SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(SeqReportAddressLabels.class), "");
            }
            
            return outDataSource;
        } finally {
            ps.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getReportPath() {
        // Also feeds getReportName during base construction, so this file's base name keys the
        // saved title and sort order.
        return "eelk/koguja/reports/addresslabels.jasper";
    }

}
