package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import java.util.List;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Combo;

/**
 * ComboViewer, mille sisendiks on see objekt ise; elemendid tulevad contentProvider'i allikast.
 * @param <D>
 */
public class DomComboViewer <D extends BusinessObject> extends DomAbstractStrucuredViewer <D> {
	private final ComboViewer comboViewer;
	public DomComboViewer (Combo combo) {
		super ();
		this.comboViewer = new ComboViewer (combo);
		this.comboViewer.setContentProvider (this.contentProvider);
		this.comboViewer.setLabelProvider (this.labelProvider);
		// The content provider returns its source list whatever the input is, so the input only
		// has to be non-null for items to load.
		this.comboViewer.setInput (this);
	}
	/**
	 * Tagastab antud ID-ga objekti teksti; kui ID on null või objekti ei leita, siis tühja stringi.
	 */
	public String getTextOf (Integer objectId) {
		// Null id or unknown id both give an empty string, so the caller cannot tell them apart.
		if (objectId == null) return "";
		List <D> list = this.contentProvider.getSource ();
		// Searches the current source list, so the id must be among the items now loaded.
		BusinessObject bo = BusinessObject.find (list, objectId);
		if (bo == null) return "";
		return bo.toString ();
	}
	@Override
	public StructuredViewer getViewer () {
		return this.comboViewer;
	}
}
