package eelk.koguja.app.dlg;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * File open/save dialog.
 */
public class DlgFileDialog {

	private final FileDialog dialog;

	/**
	 * @param parent parent shell
	 * @param style SWT.OPEN or SWT.SAVE
	 */
	public DlgFileDialog(Shell parent, int style) {
		dialog = new FileDialog(parent, style);
	}

	/**
	 * @param names names of the file filters
	 */
	public void setFilterNames(String[] names) {
		dialog.setFilterNames(names);
	}

	/**
	 * @param extensions file filters ("*.txt", "*.*"...)
	 */
	public void setFilterExtensions(String[] extensions) {
		dialog.setFilterExtensions(extensions);
	}

	/**
	 * @param fileName file name proposed in the dialog
	 */
	public void setFileName(String fileName) {
		dialog.setFileName(fileName);
	}

	/**
	 * Shows the dialog.
	 *
	 * @return the chosen file path, or null when the user cancelled
	 */
	public String open() {
		return dialog.open();
	}
}
