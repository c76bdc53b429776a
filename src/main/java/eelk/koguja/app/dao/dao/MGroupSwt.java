/*
 * Writes a batch of group memberships by calling the stored procedure set_person_group once per
 * member, all within one transaction. The commit happens after the last call. If the monitor
 * reports cancellation before an entry, everything executed so far is rolled back and the method
 * returns.
 */
package eelk.koguja.app.dao.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MGroup;
import eelk.koguja.lib.model.DomGroupMember;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class MGroupSwt extends MGroup {
	public static void setMemberShip(List<DomGroupMember> mbs, IProgressMonitor monitor) throws SQLException {
		// A null list is a no-op that neither executes nor commits anything.
		if (mbs == null)
			return;

		String sql = "{call set_person_group(?, ?, ?, ?)}";
		CallableStatement cs = Session.prepareCall(sql);
		for(DomGroupMember d : mbs) {
			if (monitor.isCanceled()) {
				Session.connection().rollback();
				cs.close();
				return;
			}

			cs.setBoolean(1, d.isMember());
			cs.setInt(2, d.getPersonId());
			cs.setInt(3, d.getGroupId());
			// Passing the role through setObject with Types.INTEGER sends a null role id as SQL
			// NULL.
			cs.setObject(4, d.getRoleId(), Types.INTEGER);

			cs.execute();
			monitor.worked(1);
		}
		cs.close();
	   	Session.connection().commit();
	}


}
