/*
 * Runs a search from a search view and shows its hits in a result view. exec copies the view's
 * criteria into a new expression, runs the model's search inside Operation.run with a progress
 * monitor, then hands the hits to the result view, records the expression in the search history
 * and writes a hit-count message to the status line. The result field carries the hits from the
 * runnable back to exec.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain;
import eelk.koguja.app.view.VResult;
import eelk.koguja.app.view.VSearch;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.Model;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SeqSearch<S extends Expression, R extends Result> extends Sequence 
{	
	private static final Logger logger = LogManager.getLogger(SeqSearch.class);
	private final VResult.ResultMode resultMode;
	/**
	 * Written by the runnable in exec; if the search throws, it keeps its previous value, which is
	 * null on a first run.
	 */
	private List<R> result;
	private final VSearch<S> vSearch;
	private final VResult vResult;
	private final Model<?,S,R> model;
	/**
	 * Base message key; the status text for exactly one hit uses this key with "1" appended.
	 */
	private final String resultMsg;
//===========================================================================
	public SeqSearch(VSearch<S> vSearch, VResult vResult, Model<?,S,R> model, VResult.ResultMode resultMode, String resultMsg)
	{
		super(DlgMain.instance().getShell());
		this.vSearch = vSearch;
		this.vResult = vResult;
		this.model = model;
		this.resultMode = resultMode; 
		this.resultMsg = resultMsg;
	}
//===========================================================================
	@Override
	protected SeqResult exec() 
	{
		VMain vMain = DlgMain.instance().getVMain();
		final S expression = vSearch.createExp();
		vSearch.fillExp(expression);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getString("Msg.SeqSearch.performingSearch"), -1);
				try
				{
					// On SQLException the transaction is rolled back and the error reported, so
					// the steps after Operation.run still proceed.
					result = model.search(expression);
					p.done();
				} 
				catch(SQLException e1) 
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e1,logger,Resources.getErrString("Search"));
				}
			}
		};
		Operation.run(parent, true, r);
		vResult.setResults(result, resultMode);
		// The expression is added to history even when the search failed.
		vSearch.addHistoryItem(expression);
		vMain.getSearchComposite().refreshHistoryMenu();
		// For example, with 5 hits the message pattern under resultMsg is formatted with 5; with 1
		// hit the separate singular message is used unformatted.
		String msg = (vResult.getResults().size()==1) ? Resources.getMsgString(resultMsg + "1") : MessageFormat.format(Resources.getMsgString(resultMsg), vResult.getResults().size());
		DlgMain.instance().setStatusLineMessage(msg);
		return SeqResult.SeqCompleted;
	}
}
