/*
 * Logs the user in and sets the working congregation. exec keeps reopening the login dialog until
 * LoadCongsProgress creates a session and lists the user's congregations, or until the user
 * cancels. With exactly one congregation, it is set on the session directly. Otherwise the same
 * dialog opens again to choose one, starting from the choice stored in the preferences and saving
 * the new choice there.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgLogin;
import eelk.koguja.app.preference.preference.MConnection;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MUpdateIsFullyQualified;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqLogin extends Sequence {

  /**
   * Preference key under which the chosen congregation id is stored and read back as the default
   * for the next login.
   */
  public static final String LOGIN_CONGREGATION = "login.congregation";

  public static final Logger logger = LogManager.getLogger(SeqLogin.class);

  /**
   * Login step run by exec: both setters must be called before run; afterwards getResult reports
   * SeqCompleted or SeqFailed, and getCongs is filled only on success.
   */
  private static class LoadCongsProgress implements IRunnableWithProgress {

    private String userName;

    private String password;

    private List<DomCongregation> congs;

    private SeqResult result;

    public void setUserName(String value) {
      userName = value;
    }

    public void setPassword(String value) {
      password = value;
    }

    public List<DomCongregation> getCongs() {
      return congs;
    }

    public SeqResult getResult() {
      return result;
    }

    public void run(IProgressMonitor p) {
      try {
        p.beginTask(Resources.getMsgString("LogIn.LogIn"), 2);
        p.subTask(Resources.getMsgString("LogIn.CreateSession"));
        DomConnection conn = new DomConnection();
        // The connection settings are loaded into a new object and initialised before the session
        // is opened with the entered credentials.
        MConnection.instance().load(conn);
        MConnection.instance().init(conn);
        Session.createSession(conn, userName, password);
        p.worked(1);
        p.subTask(Resources.getMsgString("LoadingCongregations"));
        congs = MCongregation.listMyCongregations();
        p.worked(1);
        p.subTask(Resources.getMsgString("  UpdateIsFullyQualified"));
        MUpdateIsFullyQualified.UpdateIsFullyQualified();
        
        p.worked(1);
        p.done();
        result = SeqResult.SeqCompleted;
      } catch (SQLException e) {
        p.done();
        SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("LogIn.EstablishDBConnection"));
        // The error is reported here, so exec only sees SeqFailed and shows the login dialog
        // again.
        result = SeqResult.SeqFailed;
      }
    }
  }

  private DlgLogin dlgLogin;

  public SeqLogin(Shell parent) {
    super(parent);
  }

  @Override
  protected SeqResult exec() {

    // The dialog is created once and reused for every retry and for the congregation choice.
    if (dlgLogin == null)
      dlgLogin = new DlgLogin(modalParent);
    final LoadCongsProgress loadCongsProgress = new LoadCongsProgress();
    do {
      int dlgCode = dlgLogin.open();
      if (dlgCode != Window.OK) {
        return SeqResult.SeqCancelled;
      }
      // A dialog code of 22 ends the sequence as completed without running the login step; the
      // field is set back to OK before returning.
      if (dlgLogin.dialogCode == 22)
      { dlgLogin.dialogCode = Window.OK;
    	  return SeqResult.SeqCompleted;
      }
      // The user name is lowercased before the session is created; the password is passed as
      // entered.
      loadCongsProgress.setUserName(dlgLogin.getUserName().toLowerCase());
      loadCongsProgress.setPassword(dlgLogin.getPassword());
      Operation.run(parent, false, loadCongsProgress);
    } while (!loadCongsProgress.getResult().equals(SeqResult.SeqCompleted));
    
    // Zero congregations also take this branch, which opens the choice dialog with an empty list.
    if (loadCongsProgress.getCongs().size() != 1) {
      dlgLogin.setCongregations(loadCongsProgress.getCongs());
      if (Preferences.getStore().contains(LOGIN_CONGREGATION))
        dlgLogin.setDefaultCong(Preferences.getStore().getInt(LOGIN_CONGREGATION));
      int dlgCode = dlgLogin.open();
      try {
        // The selection is applied to the session and stored in the preferences before dlgCode is
        // checked, and the cancel result is returned only after that.
        int congId = dlgLogin.getSelectedCongId();
        DomCongregation cong = MCongregation.instance().get(congId);
        Session.current().setCongregation(cong);
        Preferences.getStore().setValue(LOGIN_CONGREGATION, congId);
      } catch (SQLException ex) {
        SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("LogIn.Failed"));
        return SeqResult.SeqFailed;
      } catch (ObjectNotFound ex) {
        SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("LogIn.Failed"));
        return SeqResult.SeqFailed;
      }
      if (dlgCode != Window.OK)
        return SeqResult.SeqCancelled;
    } else
      Session.current().setCongregation(loadCongsProgress.getCongs().get(0));
    logger.info("Selected Congregation: " + Session.current().getCongregation());
    return SeqResult.SeqCompleted;
  }

}
