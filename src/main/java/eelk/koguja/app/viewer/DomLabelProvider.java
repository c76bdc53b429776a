package eelk.koguja.app.viewer;

import eelk.koguja.lib.model.BusinessObject;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for lists and tables of business objects. By default the
 * object's toString() is shown (in the first column of a table) without images;
 * table views override getColumnText/getColumnImage.
 * @param <D> viewerite poolt hallatavate objektide tyyp
 */
public class DomLabelProvider <D extends BusinessObject> extends LabelProvider implements ITableLabelProvider {
	@Override
	public Image getColumnImage (Object element, int columnIndex) {
		return null;
	}
	@Override
	public String getColumnText (Object element, int columnIndex) {
		return (columnIndex == 0) ? getText (element) : "";
	}
}
