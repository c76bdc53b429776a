/*
 * Lets a JFace viewer edit any property of business objects, reading and writing values through
 * getProperty and setProperty under the column property name. Each changed object is recorded once
 * in a list that callers read with getModifiedObjects and empty with clearModified. After each
 * change the viewer, if one was given, is updated for that property and then refreshed.
 */
package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Item;

/**
 * @param <D> viewerite poolt hallatavate objektide tyyp
 */
public class DomCellModifier <D extends BusinessObject> implements ICellModifier {
	private final StructuredViewer vwrStructured;
	
	private final List<D> modifiedObjects;
	
	public DomCellModifier (StructuredViewer vwrStructuredViewer) {
		vwrStructured = vwrStructuredViewer;
		this.modifiedObjects = new ArrayList<> ();
	}
	/**
	 * Returns the live list, so changes made to it affect what this modifier tracks.
	 */
	public List<D> getModifiedObjects () { return modifiedObjects; }
	public void clearModified () { modifiedObjects.clear (); }

	@Override
	public boolean canModify (Object businessObject, String property) {
		return true;
	}
	@Override
	public Object getValue (Object businessObject, String property) {
		if (businessObject == null) return null;
		return ((BusinessObject) businessObject).getProperty (property);
	}
	@Override
	public void modify (Object tableItem, String property, Object value) {
		if (tableItem == null) return;
		BusinessObject businessObject = (BusinessObject) ((Item) tableItem).getData ();
		if (businessObject == null) return;		
		businessObject.setProperty (property, value);
		// contains uses equals, so an object edited several times is listed only once.
		if (!this.modifiedObjects.contains (businessObject))
			this.modifiedObjects.add ((D) businessObject);
		if (this.vwrStructured != null) {
			this.vwrStructured.update (businessObject, new String [] {property});
			this.vwrStructured.refresh ();
		}
	}
}
