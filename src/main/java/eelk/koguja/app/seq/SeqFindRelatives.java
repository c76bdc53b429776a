/*
 * Searches for the relatives of one person up to a given level and shows them in a result pane.
 * The caller may first supply that person's own result through setPersonResult. exec runs the
 * search under a progress monitor and puts that result first when the search did not return it. It
 * then replaces the pane's existing results with the list.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VResult;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqFindRelatives extends Sequence {

  private static final Logger logger = LogManager.getLogger(SeqFindRelatives.class);

  private final int personId;

  private final int levelOfRelationship;

  private List<PersonResult> result;

  private final VResult vResult;

  private PersonResult personResult;

  public SeqFindRelatives(Shell parent, VResult resultPane, int personId, int levelOfRelationship) {
    super(parent);
    this.personId = personId;
    this.levelOfRelationship = levelOfRelationship;
    this.vResult = resultPane;
  }

  public void setPersonResult(PersonResult val) {
    // A result whose id differs from the searched person's id is ignored, and any earlier value
    // stays in place.
    if (val.getId() != personId)
      return;
    personResult = val;
  }

  @Override
  protected SeqResult exec() {
    IRunnableWithProgress r = new IRunnableWithProgress() {
      public void run(IProgressMonitor p) {
        p.beginTask(Resources.getString("Msg.SeqSearch.performingSearch"), IProgressMonitor.UNKNOWN);
        try {
          result = MPersonSwt.instance().findRelatives(personId, levelOfRelationship);
          if (personResult != null && !result.contains(personResult))
            result.add(0, personResult);
          p.done();
        } catch (SQLException e) {
          p.done();
          // On failure the session is rolled back before the error is reported.
          Session.rollback();
          SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Search"));
        }
      }
    };
    Operation.run(parent, true, r);
    vResult.setResults(result, VResult.ResultMode.ClearExisting);
    return SeqResult.SeqCompleted;
  }

}
