package eelk.koguja.app.report.report;

/**
 * One field of a report row: the value read from the database and the value
 * the report prints.
 */
public class ReportItem {

   private Object value;
   private Object formattedValue;

   public ReportItem(Object value, Object formattedValue) {
      this.value = value;
      this.formattedValue = formattedValue;
   }

   /** the value as read from the database (used for sorting) */
   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   /** the value given to the report */
   public Object getFormattedValue() {
      return formattedValue;
   }

   public void setFormattedValue(Object formattedValue) {
      this.formattedValue = formattedValue;
   }
}
