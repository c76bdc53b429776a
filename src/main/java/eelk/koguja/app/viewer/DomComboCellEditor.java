/*
 * Edits a cell with a read-only combo backed by a DomComboViewer and exchanges Integer object IDs
 * with the cell modifier. doSetValue selects by ID, and doGetValue returns the selected object's
 * ID, or null when nothing is selected. The CellEditor constructor creates the control, so the
 * combo and viewer exist once construction finishes.
 */
package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DomComboCellEditor <D extends BusinessObject> extends CellEditor {
	private Combo cmbCombo;
	private DomComboViewer<D> vwrCombo;
	public DomComboCellEditor (Composite parent) {
		super (parent);
	}
	@Override
	protected Control createControl (Composite parent) {
		cmbCombo = new Combo (parent, SWT.READ_ONLY);
		this.vwrCombo = new DomComboViewer<D> (cmbCombo);
		return cmbCombo;		
	}
	public DomComboViewer<D> getViewer () {
		return this.vwrCombo;
	}
	@Override
	public void doSetFocus () {
		cmbCombo.setFocus ();
	}
	public void setSource (List<D> source) {
		this.vwrCombo.setSource (source);
	}
	@Override
	protected void doSetValue (Object value) {
		// The value must be an Integer or null; any other type fails the cast.
		vwrCombo.setSelectedObject ((Integer) value);
	}
	@Override
	protected Object doGetValue () {
		D d = vwrCombo.getSelectedObject ();
		return (d == null) ? null : Integer.valueOf (d.getId ());
	}
}
