/*
 * Deletes the baptism records chosen as search results. exec first checks delete permission for
 * every record and stops with SeqFailed at the first refusal, then asks the user to confirm, then
 * deletes each id and commits once after the last delete. An SQLException or ObjectNotFound calls
 * Session.rollback, reports the error and returns SeqFailed. Listeners are notified only after the
 * commit succeeds.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class SeqDeleteBaptism extends SeqDelete {

   public static final Logger logger = LogManager.getLogger(SeqDeleteBaptism.class);

   public SeqDeleteBaptism(Shell parent) {
      super(parent);
   }

   @Override
   protected SeqResult exec() {
      // All permission checks run before the first delete, so a single refusal leaves every record
      // untouched.
      for (final Result r : getObjects()) {
         if (!DbUtil.checkUserBaptism(IDbUtil.Permission.Delete, r.getId(), GuiUtil.activeShell()))
            return SeqResult.SeqFailed;
      }

      // Declining the dialog returns SeqCancelled, and nothing has been deleted by then.
      if (!GuiUtil.confirmationDialog(parent, "Msg.Delete.Baptism"))
         return SeqResult.SeqCancelled;

      try {
         for (final Result r : getObjects())
            MBaptism.instance().delete(r.getId());
         // One commit covers every delete in the loop above.
         Session.connection().commit();
      } catch (final SQLException ex) {
         Session.rollback();
         SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Delete"));
         return SeqResult.SeqFailed;
      } catch (final ObjectNotFound ex) {
         Session.rollback();
         SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
         return SeqResult.SeqFailed;
      }
      notifyDeletedListeners();
      return SeqResult.SeqCompleted;
   }

   @Override
   protected void notifyDeletedListeners() {
      // Sends one event for each deleted id, each carrying a new DomBaptism with only the id set.
      for (final Result r : getObjects()) {
         final DomBaptism baptism = new DomBaptism();
         baptism.setId(r.getId());
         BusinessObjectEventFactory.notifyDeleteListeners(baptism);
      }
   }
}
