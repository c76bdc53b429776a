package eelk.koguja.app.view;

import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A view that saves its data to the database. {@link #collect()} reads and
 * checks the controls in the UI thread; {@link #save(IProgressMonitor)} may
 * then run outside the UI thread (see Operation).
 */
public interface ISave {

	/**
	 * Whether saving creates a new object or updates an existing one.
	 */
	enum SaveMode {
		SaveAdd,
		SaveUpdate
	}

	/**
	 * @return how the data will be saved
	 */
	SaveMode getMode();

	/**
	 * Reads the entered data from the controls and checks it.
	 *
	 * @return false when the data is not valid (the user has been told why)
	 */
	boolean collect();

	/**
	 * Saves the collected data.
	 *
	 * @return true when saved
	 */
	boolean save(IProgressMonitor monitor) throws SQLException;
}
