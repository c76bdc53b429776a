/*
 * Opens the system mail client addressed to the selected persons. Inside a progress operation it
 * collects the distinct result ids and fetches their "e-mail" column from v_my_persons in a single
 * IN query. It then joins the non-blank addresses with commas and launches a mailto: URL through
 * rundll32. An empty address list, an overlong list, SQL errors and launch errors are reported
 * through SwtExceptionHandler instead.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqReportSendMail extends Sequence
{
	/**
	 * The search results whose getId values pick the persons to mail.
	 */
	private final List<Result> personlist;
	
	public SeqReportSendMail(Shell shell, List<Result> results)
	{
		super(shell);
		personlist = results;
	}

	@Override
	protected SeqResult exec()
	{
		Operation.run(parent, true, new IRunnableWithProgress()
		{
			public void run(final IProgressMonitor p)
			{
				// The total is two units per result: one in the id loop and one per returned row.
				// Duplicate results or persons with no row leave the bar short of its total.
				p.beginTask(Resources.getMsgString("Report.SendMail"), personlist.size() * 2);
                Set<Integer> idList = new HashSet<Integer>(); 
                for (Result result : personlist)
                {
                	idList.add(result.getId());
					p.worked(1);
				}

                // Stopping here avoids an empty IN () clause, and the substring below would also
                // fail on an empty builder.
                if (idList.isEmpty())
                {
                	p.done();
                	return;
                }
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < idList.size(); i++)
                	marks.append(", ?");
                // For three ids the loop builds ", ?, ?, ?", and dropping the first two characters
                // leaves "?, ?, ?".
                marks = new StringBuilder(marks.substring(2));

                String sql = "SELECT \"e-mail\" FROM v_my_persons WHERE id IN (" + marks + ")";
                PreparedStatement ps;
				try
				{
					ps = Session.prepareStatement(sql);
	                Iterator<Integer> ids = idList.iterator();
	                // Placeholders are filled in the set's iteration order, which is arbitrary but
	                // has no effect on an IN match.
	                for (int i = 1; i <= idList.size(); i++)
	                    ps.setInt(i, ids.next());
	                
	                ResultSet rs = ps.executeQuery();
	                StringBuilder mailAddresses = new StringBuilder();
	                while (rs.next())
	                {
		                String email = rs.getString(1);
		                // NULL and blank addresses are skipped. Each kept address is preceded by a
		                // comma, which is stripped below.
		                if (email != null && email.trim().length() > 0)
		                	mailAddresses.append(",").append(email);
						p.worked(1);
	                }
	                
	                // A length over one means at least one address was kept, and the 2013 cap
	                // counts the leading comma too.
	                if (mailAddresses.length() > 1 && mailAddresses.length() <= 2013)
	                {
		                mailAddresses = new StringBuilder(mailAddresses.substring(1));
		                // handed to the mail client without a command shell in between
		                Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", "mailto:" + mailAddresses });
	                }
	                else
	                {
	                	p.done();
	                	// An overlong list shows the LengthExceeded error; otherwise no address
	                	// was found and NoMail is shown.
	                	if (mailAddresses.length() > 2013)
	                		SwtExceptionHandler.instance().Ex(new Exception(), LogManager.getLogger(SeqReportSendMail.class), Resources.getErrString("SeqReportSendMail.LengthExceeded"));
		                else
	                		SwtExceptionHandler.instance().Ex(new ObjectNotFound(0), LogManager.getLogger(SeqReportSendMail.class), Resources.getErrString("SeqReportSendMail.NoMail"));
	                }

	                ps.close();
	                p.done();
				} 
                catch (SQLException e)
				{
	                p.done();
					// SQL failures while preparing or reading the query report the Load error.
					SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(SeqReportSendMail.class), Resources.getErrString("Load"));
				}
                catch (IOException e)
                {
	                p.done();
                	// An IOException here comes from starting the external rundll32 process.
                	SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(SeqReportSendMail.class), Resources.getErrString("OpenExternal"));
                }
			}
		});

		return SeqResult.SeqCompleted;
	}
}
