package eelk.koguja.app.util.util;

import eelk.koguja.lib.util.Util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Gives the program's icons. The icons are PNG files on the classpath under
 * {@value #ICON_PATH}; each image is created once and disposed with the display.
 */
public class ImageFactory {
	private static final String ICON_PATH = "eelk/koguja/icons/";

	private static ImageRegistry registry;

	/**
	 * The icons of the program, each with its file name under {@value #ICON_PATH}.
	 */
	public enum ImageCollection {
		CHECK("check.png"),
		REDX("redx.png"),
		NEW("new.png"),
		FINDRELATIVES("findrelatives.png"),
		FAMILY("family.png"),
		MODIFY("modify.png"),
		DELETE("delete.png"),
		MERGE("merge.png");

		private final String fileName;

		ImageCollection(String fileName) {
			this.fileName = fileName;
		}
	}

	/**
	 * @return the image of the icon, shared: do not dispose it
	 */
	public static Image getImage(ImageCollection image) {
		if (registry == null)
			registry = new ImageRegistry();
		Image result = registry.get(image.name());
		if (result == null) {
			registry.put(image.name(), getImageDescriptor(image));
			result = registry.get(image.name());
		}
		return result;
	}

	/**
	 * @return the descriptor of the icon, e.g. for actions
	 */
	public static ImageDescriptor getImageDescriptor(ImageCollection image) {
		return ImageDescriptor.createFromURL(Util.getResource(ICON_PATH + image.fileName));
	}
}
