/*
 * Shows a filled Jasper report in a JFace dialog whose content area is one report viewer, titled
 * with the given text when that text is not null.
 */
package eelk.koguja.app.report.report;

import com.jasperassistant.designer.viewer.ViewerComposite;

import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DlgReportPreview extends Dialog {
   
   private final JasperPrint report;
   private final String title;

   public DlgReportPreview(Shell parent, String title, JasperPrint report) {
      super(parent);
      this.report = report;
      this.title = title;
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      if (title != null) {
         newShell.setText(title);
      }
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite panel = (Composite) super.createDialogArea(parent);
      ViewerComposite viewer	= new ViewerComposite(panel, SWT.NONE);
      // FillLayout makes the viewer stretch over the whole dialog area.
      panel.setLayout(new FillLayout());
      viewer.getReportViewer().setDocument(report);
      return panel;
   }
   
   /**
    * An empty body replaces the default OK and Cancel buttons, so the dialog shows no buttons.
    */
   @Override
   protected void createButtonsForButtonBar(Composite parent) {

   }
}
