/*
 * Removes the selected donation records in one confirmed, all-or-nothing step and then announces
 * each removed id to the delete listeners. Permission is checked per id before the user is asked,
 * so a single refusal ends the sequence as failed without a prompt. The deletes share one commit.
 * If any delete throws, the transaction is rolled back, the error is shown through the exception
 * handler, and no listener is notified.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

/**
 * Donation delete sequence.
 */
public class SeqDeleteDonation extends SeqDelete {
  /**
   * Logger.
   */
  public static final Logger logger = LogManager.getLogger(SeqDeleteDonation.class);

  /**
   * Construktor.
   */
  public SeqDeleteDonation(Shell parent) {
    super(parent);
  }

  /**
   * Executes the sequence.
   */
  @Override
  protected SeqResult exec() {
    // Prüfe, ob Maskenbenutzer ein Objekt löschen darf 
    for (Result r : getObjects()) {
      // Checks run before the dialog so that the user is never asked to confirm a batch that
      // partly cannot be deleted.
      if (!DbUtil.checkUserDonation(IDbUtil.Permission.Delete, r.getId(), GuiUtil.activeShell()))
        return SeqResult.SeqFailed; // Abbruch
    }

    // Frage den Benutzer ob wirklich gelöscht werden soll
    if (!GuiUtil.confirmationDialog(parent, "Msg.Delete.Donation")) {
      return SeqResult.SeqCancelled;
    }

    try {
      // Objekte löschen.
      for (Result r : getObjects()) {
        MDonation.instance().delete(r.getId());
      }
      // Committing once after the loop keeps earlier deletes pending until every id has succeeded.
      Session.connection().commit();
    }
    catch (SQLException ex) {
      Session.rollback();
      SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Delete"));
      return SeqResult.SeqFailed;
    } 
    catch (ObjectNotFound ex) {
      Session.rollback();
      SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
      return SeqResult.SeqFailed;
    }
        
    // This is reached only when the commit did not throw, so listeners never hear of a rolled-back
    // deletion.
    notifyDeletedListeners();
    
    return SeqResult.SeqCompleted;
  }
  
  /**
   * Benachrichtigt alle Listener über die gelöschten Objekte.
   */
  @Override
  protected void notifyDeletedListeners() {
    for (Result r : getObjects()) {
      DomDonation p = new DomDonation();
      p.setId(r.getId());
      BusinessObjectEventFactory.notifyDeleteListeners(p);
    }
  }
}
