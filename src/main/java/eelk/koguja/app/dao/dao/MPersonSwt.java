/*
 * Saves each person's access level in a congregation by calling set_cong_person once per entry,
 * all within one transaction. Each entry's three access flags are reduced to a single level
 * number. The batch is committed after the last call, or rolled back if the monitor is cancelled
 * partway.
 */
package eelk.koguja.app.dao.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomCongregationPerson;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class MPersonSwt extends MPerson {
	public static void setCongPersonAccess(List<DomCongregationPerson> list, IProgressMonitor monitor) throws SQLException {
		String sql = "{call set_cong_person(?, ?, ?)}";

		Integer permission = null;
		CallableStatement cs = Session.prepareCall(sql);
		for(DomCongregationPerson object : list) {
			// Cancellation is checked before each entry, so rows already sent in this batch are
			// undone by the rollback.
			if (monitor.isCanceled()) {
				Session.connection().rollback();
				cs.close();
				return;
			}

			cs.setObject(1, object.getCongregationId(), Types.INTEGER);
			cs.setObject(2, object.getPersonId(), Types.INTEGER);
			// 0 = read, 1 = write, 2 = admin; the highest granted access wins
			permission = null;
			if (object.isReadAccess())
				permission = 0;
			if (object.isWriteAccess())
				permission = 1;
			if (object.isAdminAccess())
				permission = 2;
			// For example, read and write both set gives 1, admin set gives 2 whatever else is
			// set, and no flag set leaves null, which is sent as SQL NULL.
			cs.setObject(3, permission, Types.INTEGER);

			cs.execute();
			monitor.worked(1);
		}
		cs.close();
	   	Session.connection().commit();
	}



}
