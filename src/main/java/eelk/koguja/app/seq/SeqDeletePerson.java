/*
 * Deletes the selected persons through the application-side person DAO after per-id permission
 * checks and one confirmation prompt. Every id must pass the check before the prompt is shown. The
 * deletes run in a single transaction with one commit. A database error or a missing person rolls
 * back, is reported and yields failed. Otherwise each deleted id is announced to the delete
 * listeners and the sequence completes.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

/**
 * Person delete sequence.
 */
public class SeqDeletePerson extends SeqDelete {
  /**
   * Logger.
   */
  public static final Logger logger = LogManager.getLogger(SeqDeletePerson.class);

  /**
   * Construktor.
   */
  public SeqDeletePerson(Shell parent) {
    super(parent);
  }

  /**
   * Executes the sequence.
   */
  @Override
  protected SeqResult exec() {
    // Prüfe, ob Maskenbenutzer ein Objekt löschen darf 
    for (Result r : getObjects()) {
      // One refused id ends the sequence as failed before the user is asked anything.
      if (!DbUtil.checkUserPerson(IDbUtil.Permission.Delete, r.getId(), GuiUtil.activeShell())) 
        return SeqResult.SeqFailed; // Abbruch
    }

    // Frage den Benutzer ob wirklich gelöscht werden soll
    if (!GuiUtil.confirmationDialog(parent, "Msg.Delete.Person")) {
      // Cancelled, unlike failed, means the user chose not to delete; nothing was changed.
      return SeqResult.SeqCancelled;
    }

    try {
      // Personen löschen.
      for (Result r : getObjects()) {
        MPersonSwt.instance().delete(r.getId());
      }
      // The single commit after the loop means the batch is applied entirely or, after a rollback,
      // not at all within this transaction.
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
        
    // Notification follows the commit, so listeners such as open views only drop persons that are
    // really gone.
    notifyDeletedListeners();
    
    return SeqResult.SeqCompleted;
  }
  
  /**
   * Benachrichtigt alle Listener über die gelöschten Objekte.
   */
  @Override
  protected void notifyDeletedListeners() {
    for (Result r : getObjects()) {
      DomPerson p = new DomPerson();
      p.setId(r.getId());
      BusinessObjectEventFactory.notifyDeleteListeners(p);
    }
  }
}
