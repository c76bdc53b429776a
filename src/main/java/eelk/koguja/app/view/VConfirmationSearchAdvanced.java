/*
 * Configures VIndividualEventSearchAdvanced for confirmations: resource texts for the person and
 * event groups and the date label, the confirmation event type, fresh ConfirmationExpression
 * objects, and the CONFIRMATION search mode. fillStandardList adds four ready-made searches.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.util.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Advanced search of confirmations: the confirmed person and the event.
 */
public class VConfirmationSearchAdvanced extends VIndividualEventSearchAdvanced<ConfirmationExpression> {

	public VConfirmationSearchAdvanced(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VConfirmationSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String getIndividualTitleName() {
		return Resources.getString("VConfirmationSearchAdvanced.grpIndividual");
	}

	@Override
	protected String getEventTitleName() {
		return Resources.getString("VConfirmationSearchAdvanced.grpEvent");
	}

	@Override
	protected String getEventDateLabel() {
		return Resources.getString("VConfirmationSearchAdvanced.lblEventDate");
	}

	@Override
	protected int getEventType() {
		return DomEvent.CONFIRMATION;
	}

	@Override
	public ConfirmationExpression createExp() {
		return new ConfirmationExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.CONFIRMATION;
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
			ConfirmationExpression e = new ConfirmationExpression();
			e.state.setValue(state);
			getStandard().add(e);
		}
	}
}
