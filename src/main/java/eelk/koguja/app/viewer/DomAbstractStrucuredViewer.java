package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Base of the viewers that show a list of business objects (the source) in a
 * widget and select them by id.
 * @param <D> viewerite poolt hallatavate objektide tyyp
 */
public abstract class DomAbstractStrucuredViewer <D extends BusinessObject> {
	protected final DomListContentProvider<D> contentProvider = new DomListContentProvider<D> ();
	protected IBaseLabelProvider labelProvider = new DomLabelProvider<D> ();

	/**
	 * @return the JFace viewer of the widget
	 */
	public abstract StructuredViewer getViewer ();

	public List<D> getSource () {
		return contentProvider.getSource ();
	}
	/**
	 * Sets the objects to show and refreshes the widget.
	 */
	public void setSource (List<D> source) {
		contentProvider.setSource (source);
		getViewer ().refresh ();
	}
	/**
	 * @return the (first) selected object, or null
	 */
	@SuppressWarnings ("unchecked")
	public D getSelectedObject () {
		IStructuredSelection selection = (IStructuredSelection) getViewer ().getSelection ();
		return (D) selection.getFirstElement ();
	}
	/**
	 * @return id of the selected object, or -1 if nothing is selected
	 */
	public int getSelectedObjectID () {
		D d = getSelectedObject ();
		return (d == null) ? -1 : d.getId ();
	}
	/**
	 * Selects the object with the given id; clears the selection when the id is null or not in the source.
	 */
	public void setSelectedObject (Integer objectId) {
		BusinessObject bo = BusinessObject.find (getSource (), objectId);
		getViewer ().setSelection (bo == null ? StructuredSelection.EMPTY : new StructuredSelection (bo), true);
	}
}
