/*
 * Configures VIndividualEventSearchAdvanced for baptisms: resource texts for the person and event
 * groups and the date label, the baptism event type, fresh BaptismExpression objects, and the
 * BAPTISM search mode. fillStandardList adds four ready-made searches.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.util.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Advanced search of baptisms: the baptised person and the event.
 */
public class VBaptismSearchAdvanced extends VIndividualEventSearchAdvanced<BaptismExpression> {

	public VBaptismSearchAdvanced(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VBaptismSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String getIndividualTitleName() {
		return Resources.getString("VBaptismSearchAdvanced.grpIndividual");
	}

	@Override
	protected String getEventTitleName() {
		return Resources.getString("VBaptismSearchAdvanced.grpEvent");
	}

	@Override
	protected String getEventDateLabel() {
		return Resources.getString("VBaptismSearchAdvanced.lblEventDate");
	}

	@Override
	protected int getEventType() {
		return DomEvent.BAPTISM;
	}

	@Override
	public BaptismExpression createExp() {
		return new BaptismExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.BAPTISM;
	}

	/**
	 * One standard search for each state of the event.
	 */
	@Override
	protected void fillStandardList() {
		// The searches are added in the order REGISTERED, READY, COMPLETED, CANCELLED.
		for (int state : new int[] { DomEvent.REGISTERED, DomEvent.READY, DomEvent.COMPLETED, DomEvent.CANCELLED }) {
			// A new expression is made for each state, so the four searches share no object and
			// only the state criterion is set.
			BaptismExpression e = new BaptismExpression();
			e.state.setValue(state);
			getStandard().add(e);
		}
	}
}
