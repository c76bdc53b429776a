/*
 * Serves pre-read database rows to Jasper Reports. add copies the listed columns of the
 * ResultSet's current row into a map of ReportItem objects, each holding the raw value and a
 * display form. The report then walks the list with next and getFieldValue, and the cursor starts
 * at -1, so next must run before the first field read. When built with a size, each added row also
 * gets an empty child source keyed by its id display value, which callers fill and later look up
 * for sub-reports.
 */
package eelk.koguja.app.report.report;

import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Datenquelle für die API von Jasper Reports. Die Zeilen der ResultSets werden vorab
 * gelesen, formatiert und in einer Liste hinterlegt.
 */
public class MultiRSDataSource implements JRDataSource {

   public final List<Map<String, ReportItem>> data;
   private int current;
   private Map<String, MultiRSDataSource> mapSubReportData = null;

   public MultiRSDataSource() {
      data = new ArrayList<Map<String, ReportItem>>();
      current = -1;
   }

   public MultiRSDataSource(int datasources) {
      this();
      // The argument only sizes the map at the start and does not limit how many child sources it
      // holds.
      mapSubReportData = new HashMap<String, MultiRSDataSource>(datasources);
   }

   public Map<String, ReportItem> add(ResultSet rs, List<DomReportField> fields) throws SQLException {
      Map<String, ReportItem> row = new HashMap<String, ReportItem>();
      if (fields != null) {
         for (DomReportField field : fields) {
            String col = field.getColumnName();
            Object value = rs.getObject(col);
            Object formatted;
            
            // null becomes an empty string, Float is widened to Double, Date becomes text through
            // Util.dateToStr and Integer becomes its decimal string; any other value passes
            // through unchanged.
            if (value == null) formatted = "";
            else if (value instanceof Float) formatted = new Double((Float)value);
            else if (value instanceof Date) formatted = Util.dateToStr((Date)value);
            else if (value instanceof Integer) formatted = value.toString();
            else formatted = value;
            
            // An Integer in a column whose name ends in state, for example 2, is shown as
            // DomEventState.nameOf(2) instead of "2", while the ReportItem keeps the raw Integer.
            if(col.endsWith("state") && value != null && value instanceof Integer) {
               formatted = DomEventState.nameOf((Integer)value);
            }
            row.put(col, new ReportItem(value, formatted));
         }
      }
      data.add(row);
      if (hasSubDataSets()) {
         // Requires an id column among fields whose display value is a String; an Integer id
         // already became its text above. If two rows share an id, the later child replaces the
         // earlier one.
         mapSubReportData.put((String)row.get("id").getFormattedValue(), new MultiRSDataSource());
      }
      return row;
   }

   public void add(Map<String, ReportItem> map) {
      data.add(map);
   }

   public MultiRSDataSource getDataSource(int datasource) {
      // Finds the child by the row's id display value, so rows with equal ids both resolve to the
      // child made for the last of them.
      return mapSubReportData.get(data.get(datasource).get("id").getFormattedValue());
   }

   public MultiRSDataSource getDataSource(String keyField, String keyValue) {
      for (int id=0; id<data.size(); id++) {
         // Returns the child of the first row whose keyField display value equals keyValue, or
         // null if no row matches; a row without keyField throws.
         if (keyValue.equals(data.get(id).get(keyField).getFormattedValue())) {
            return getDataSource(id);
         }
      }
      return null;
   }

   @Override
   public boolean next() throws JRException {
      // Pre-increment: the first call moves from -1 to 0, so with three rows next returns true
      // three times and then false. Nothing resets the cursor.
      return ++current < data.size();
   }

   @Override
   public Object getFieldValue(JRField field) throws JRException {
      // Jasper field names must match column names, and the report receives the display form, not
      // the raw value.
      return data.get(current).get(field.getName()).getFormattedValue();
   }

   public ReportItem getField(String field) {
      // Returns null when the current row has no such column; the item gives access to both the
      // raw and the display value.
      return data.get(current).get(field);
   }

   public boolean hasSubDataSets() {
      return mapSubReportData != null;
   }

   public Map<String, MultiRSDataSource> getSubDataSets() {
      return mapSubReportData;
   }
}
