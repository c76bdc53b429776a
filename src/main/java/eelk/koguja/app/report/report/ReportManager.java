package eelk.koguja.app.report.report;

import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

/**
 * Fills the compiled report templates (eelk/koguja/reports/*.jasper on the class
 * path) and shows the result in the report preview.
 */
public class ReportManager {
   private static final Logger logger = LogManager.getLogger(ReportManager.class);

   private ReportManager() {
   }

   /**
    * Fills the report and opens its preview.
    *
    * @param parent     parent shell of the preview
    * @param reportPath class path of the compiled template
    * @param parameters report parameters (TITLE is also the title of the preview)
    * @param dataSource rows of the report
    */
   public static void runReport(Shell parent, String reportPath, Map<String, Object> parameters, JRDataSource dataSource) {
      JasperPrint print;
      try {
         print = fillReport(reportPath, parameters, dataSource);
      } catch (JRException e) {
         SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Report.Run"));
         return;
      }
      DlgReportPreview dlg = new DlgReportPreview(parent, (String) parameters.get("TITLE"), print);
      dlg.open();
   }

   /**
    * Fills the report.
    *
    * @param reportPath class path of the compiled template
    * @param parameters report parameters
    * @param dataSource rows of the report
    * @return the filled report
    * @throws JRException when the template cannot be loaded or filled
    */
   public static JasperPrint fillReport(String reportPath, Map<String, Object> parameters, JRDataSource dataSource) throws JRException {
      URL url = Util.getResource(reportPath);
      logger.debug("Filling report " + url);
      JasperReport report = (JasperReport) JRLoader.loadObject(url);
      Map<String, Object> prm = new HashMap<String, Object>(parameters);
      // the program's texts for the templates' $R{key} headings
      prm.put(JRParameter.REPORT_RESOURCE_BUNDLE, Resources.getBundle());
      return JasperFillManager.fillReport(report, prm, dataSource);
   }
}
