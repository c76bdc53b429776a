package eelk.koguja.app.view;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A view that loads its data from the database. {@link #load(IProgressMonitor)}
 * may run outside the UI thread (see Operation) and must not touch the widgets;
 * {@link #refresh()} then shows the loaded data in the UI thread.
 */
public interface ILoad {

	/**
	 * @return id of the object the view shows, or null
	 */
	Integer getObjectID();

	/**
	 * @param id id of the object to show, or null
	 */
	void setObjectID(Integer id);

	/**
	 * Loads the data of the view.
	 */
	void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound;

	/**
	 * Shows the loaded data in the controls.
	 */
	void refresh();
}
