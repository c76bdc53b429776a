package eelk.koguja.app.report.report;

import eelk.koguja.lib.model.DomReportField;

import java.util.List;
import java.util.Map;

/**
 * Setup dialog of a report: gives the report its parameters (TITLE...), the
 * sort order of the rows and the constraints of the query.
 */
public interface ReportSetup {

   /** parameters of the report, at least TITLE */
   Map<String, Object> getReportParameters();

   /** sort fields chosen by the user, or null */
   List<DomReportField> getReportOrder();

   /** shows the given sort fields as chosen */
   void setReportOrder(List<DomReportField> order);

   /** constraints of the report query (column name - value), or null */
   Map<String, Object> getReportConstraints();
}
