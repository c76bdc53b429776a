/*
 * Exports the current session congregation's donations as a semicolon-separated text file. exec
 * first asks for a file name through a save dialog and then calls saveFile. saveFile runs a
 * progress operation that loads the congregation, its donation list and its address. It then
 * writes header lines and one line per donation, formatting amounts with a fixed two-decimal
 * pattern. The anonymous runnable reports failure back through a shared one-element flag, which
 * saveFile returns to exec as completed or failed.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgFileDialog;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class SeqReportDonationINF4 extends Sequence {
    
    private static final Logger logger = LogManager.getLogger(SeqReportDonationINF4.class);
    
    /**
     * Created on the first call to getFileName and then kept, so later runs of this sequence
     * reopen the same dialog with its filters already set.
     */
    private DlgFileDialog fileDialog;
        
    public SeqReportDonationINF4(Shell parent) {
        super(parent);
    }

    /**
     * A null file name means the dialog was dismissed and gives a cancelled result; the
     * confirmation naming the file is shown only when saveFile reports success.
     */
    protected SeqResult exec() {
        String fileName = getFileName();
        if (fileName == null) return SeqResult.SeqCancelled;

        if (saveFile(fileName)) {
            GuiUtil.informationDialog(parent, "report.donations.result", fileName); //$NON-NLS-1$
            return SeqResult.SeqCompleted;
        }
        return SeqResult.SeqFailed;
    }

    /**
     * The flag starts as true and is set to false only in the three catch handlers, so any run
     * that reaches the end of the runnable counts as success.
     */
    private boolean saveFile(final String fileName) {
        // array so that the inner class can report a failure back
        final boolean[] saveSucceeded = new boolean[] { true };
        Operation.run(parent, true, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // The task has four units, matching the four worked(1) calls: after loading the
                // congregation, the donations, the address, and after writing the file.
                monitor.beginTask(Resources.getMsgString("Report.Donation.Create"), 4); //$NON-NLS-1$
                try {
                    
                    // 1. load current congregation
                    DomCongregation congregation = MCongregation.instance().get(Session.congregation().getId());
                    monitor.worked(1);
                    
                    // 2. load donations and donators
                    List<DomDonation> lstDonations = MDonation.listINF4ReportDonations(congregation.getId());
                    monitor.worked(1);
                    
                    // 3. load address of congregation
                	DomAddress address = null;
                	if (congregation.getAddressId() == null)
                		address = new DomAddress(); // create new address to allow null calls within formatter
                	else
                		address = MAddress.instance().get(congregation.getAddressId());
                    monitor.worked(1);
                    
                    // 4. iterate through donations and donators and print out lines
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
                    
                    // print out report header
                    pw.write(Resources.getString("report.donations.inf4") + ";;\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    pw.write(Util.d(address.getComment()) + ";;\r\n");
                    pw.write(Util.d(congregation.getName()) + ";;\r\n");
                    pw.write(Util.d(address.toString())+ ";;\r\n");
                    pw.write(Util.d(address.getPhoneNum()) + ";;\r\n");
                    pw.write(Util.d(congregation.getEMail()) + ";;\r\n");
                    
                    // report year
                    pw.write(Util.d(MDonation.getLastYear()) + ";;\r\n");
                    
                	// print out column headers
                	pw.write(Resources.getString("report.donations.columnheadersline") + "\r\n");
                	
                    // Built once before the loop and shared by every donation line.
                    DecimalFormat decimalFormat = createDecimalFormat();
                    for(DomDonation d:lstDonations) {
                        // A donation whose line comes back null is skipped, so the file can hold
                        // fewer rows than lstDonations.
                        String line = d.getINF4Line(decimalFormat);
                        if (line != null)
                            pw.write(line + "\r\n"); //$NON-NLS-1$
                    }
                    pw.close();
                    
                    monitor.worked(1);
                    monitor.done();
                }
                catch (IOException ex) {
                    // Each handler does the same four things: it ends the progress task, rolls
                    // back the session, shows an error under a message key and clears the success
                    // flag; only the key differs ("Save.File" for I/O, "Load" for database or
                    // lookup failures).
                    monitor.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save.File")); //$NON-NLS-1$
                    saveSucceeded[0] = false;
                }
                catch (SQLException ex) {
                    monitor.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load")); //$NON-NLS-1$
                    saveSucceeded[0] = false;
                }
                catch (ObjectNotFound ex) {
                    monitor.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load")); //$NON-NLS-1$
                    saveSucceeded[0] = false;
                }
            }
        });
        // Read after Operation.run returns, so it holds whatever the runnable set.
        return saveSucceeded[0];
    }

    /**
     * Returns the chosen path, or null when the dialog is dismissed, which exec turns into a
     * cancelled result.
     */
    private String getFileName() {
        if (fileDialog == null) {
            fileDialog = new DlgFileDialog(parent, SWT.SAVE);
            // Filter names pair by position with the extensions set below: the CSV filter comes
            // first and the all-files filter second.
            fileDialog.setFilterNames(new String[] { Resources.getString("FileDialog.CSVFiles"), Resources.getString("FileDialog.AllFiles")}); //$NON-NLS-1$ //$NON-NLS-2$
            String EXT_CSV_FILES = "*.csv"; //$NON-NLS-1$
            String EXT_ALL_FILES = "*.*"; //$NON-NLS-1$
            fileDialog.setFilterExtensions(new String[] { EXT_CSV_FILES, EXT_ALL_FILES });
        }
            
        return fileDialog.open();
    }
    
    /**
     * The pattern "0.00" always gives at least one integer digit and exactly two decimals, with no
     * grouping. The decimal point is forced to '.' whatever the default locale; for example,
     * 1234.5 becomes "1234.50" and 0.456 becomes "0.46".
     */
    private DecimalFormat createDecimalFormat() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        return new DecimalFormat("0.00", decimalFormatSymbols); //$NON-NLS-1$
    }
}
