/*
 * Adapts the generic advanced search form for individual events to funerals by supplying its
 * resource titles, the funeral event type, the FuneralExpression it builds and the FUNERAL search
 * mode.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.util.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Advanced search of funerals: the deceased and the event.
 */
public class VFuneralSearchAdvanced extends VIndividualEventSearchAdvanced<FuneralExpression> {

	public VFuneralSearchAdvanced(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VFuneralSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String getIndividualTitleName() {
		return Resources.getString("VFuneralSearchAdvanced.grpIndividual");
	}

	@Override
	protected String getEventTitleName() {
		return Resources.getString("VFuneralSearchAdvanced.grpEvent");
	}

	@Override
	protected String getEventDateLabel() {
		return Resources.getString("VFuneralSearchAdvanced.lblEventDate");
	}

	@Override
	protected int getEventType() {
		return DomEvent.FUNERAL;
	}

	@Override
	public FuneralExpression createExp() {
		return new FuneralExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.FUNERAL;
	}

	/**
	 * One standard search for each state of the event.
	 */
	@Override
	protected void fillStandardList() {
		// Adds four expressions that each set only the state, so standard item 0 is registered, 1
		// ready, 2 completed and 3 cancelled when read by loadStandardItem.
		for (int state : new int[] { DomEvent.REGISTERED, DomEvent.READY, DomEvent.COMPLETED, DomEvent.CANCELLED }) {
			FuneralExpression e = new FuneralExpression();
			e.state.setValue(state);
			getStandard().add(e);
		}
	}
}
