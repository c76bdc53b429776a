/*
 * Supplies a viewer's elements from a list set with setSource and ignores the viewer's input
 * object, so changing the list changes what the next refresh shows.
 */
package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DomListContentProvider <D extends BusinessObject> implements IStructuredContentProvider {
	private static final Logger logger = LogManager.getLogger (DomListContentProvider.class);
	private List <D> source;
	@Override
	public void dispose () {
	}
	public List <D> getSource () { return source; }
	public void setSource (List <D> source) { this.source = source; }
	@Override
	public Object [] getElements (Object inputElement) {
		// With no list set yet, this gives an empty array rather than null.
		if (source == null) return new Object [] {};
		else return source.toArray ();
	}
	@Override
	public void inputChanged (Viewer viewer, Object oldInput, Object newInput) {
	}
}
