package eelk.koguja.app.report.report;

import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.util.Util;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Orders the rows of a {@link MultiRSDataSource} by the given report fields,
 * each ascending or descending. The values read from the database are compared
 * (not the formatted ones), texts in Estonian alphabetical order.
 */
public class DataSourceRowComparator implements Comparator<Map<String, ReportItem>> {

   private static final Collator collator = Collator.getInstance(new Locale("et", "EE"));

   private final List<DomReportField> orderFields;

   /**
    * @param orderFields sort fields in order of precedence; null or empty keeps the order
    */
   public DataSourceRowComparator(List<DomReportField> orderFields) {
      this.orderFields = orderFields;
   }

   @Override
   public int compare(Map<String, ReportItem> row1, Map<String, ReportItem> row2) {
      if (orderFields == null) {
         return 0;
      }
      for (DomReportField field : orderFields) {
         int result = compareValues(value(row1, field), value(row2, field));
         if (result != 0) {
            return field.isAsc() ? result : -result;
         }
      }
      return 0;
   }

   private static Object value(Map<String, ReportItem> row, DomReportField field) {
      ReportItem item = row.get(field.getColumnName());
      return item == null ? null : item.getValue();
   }

   @SuppressWarnings("unchecked")
   private static int compareValues(Object v1, Object v2) {
      if (v1 instanceof String && v2 instanceof String) {
         return collator.compare(v1, v2);
      }
      return Util.compare((Comparable<Object>) v1, v2);
   }
}
