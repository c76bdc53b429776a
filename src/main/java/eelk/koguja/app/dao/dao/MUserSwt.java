/*
 * Saves each user's access level in a congregation by calling set_user_cong once per entry, all
 * within one transaction. Each entry's access flags are reduced to one level number, and the batch
 * is committed after the last call. The return value is 0 when the batch was saved or there was
 * nothing to save, and -1 when cancellation rolled it back.
 */
package eelk.koguja.app.dao.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomUserCongregation;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class MUserSwt extends MUser {
	public static int setUserCong(List<DomUserCongregation> list, IProgressMonitor monitor) throws SQLException {
		// Null or empty input returns 0 without preparing a statement or committing.
		if (list == null || list.isEmpty())
			return 0;

		String sql = "{call set_user_cong(?,?,?)}";

		Integer permission = null;
		CallableStatement cs = Session.prepareCall(sql);
		for(DomUserCongregation object : list) {
			if (monitor.isCanceled()) {
				Session.connection().rollback();
				cs.close();
				// -1 tells the caller that earlier calls in this batch were undone, unlike the 0
				// returned for empty input.
				return -1;
			}

			cs.setObject(1, object.getUserId(), Types.INTEGER);
			cs.setObject(2, object.getCongregationId(), Types.INTEGER);
			// 0 = read, 1 = write, 2 = admin; the highest granted access wins
			permission = null;
			if (object.isReadAccess())
				permission = 0;
			if (object.isWriteAccess())
				permission = 1;
			if (object.isAdminAccess())
				permission = 2;
			// For example, write and admin both set gives 2, only read gives 0, and no flag set
			// sends SQL NULL.
			cs.setObject(3, permission, Types.INTEGER);

			cs.execute();
			monitor.worked(1);
		}
		cs.close();
	   	Session.connection().commit();

	   	return 0;
	}



}
