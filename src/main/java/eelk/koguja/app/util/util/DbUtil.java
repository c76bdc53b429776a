/*
 * Checks the logged-in user's rights by calling stored database functions through callable
 * statements from `Session`, and shows a message when access is refused. Each check method wraps
 * its call in a progress runnable handed to `Operation.run`. The runnable writes the boolean into
 * the static field of the same name, because an anonymous class cannot assign the caller's local
 * variables, and the method reads that field once `Operation.run` returns. On `SQLException` the
 * field is set to false, the session is rolled back and the error goes to `SwtExceptionHandler`,
 * so a failed call reads as "denied". `getNextDocNr` calls its function directly and lets
 * `SQLException` reach the caller.
 */
package eelk.koguja.app.util.util;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class DbUtil implements IDbUtil {
	
	private static final Logger logger = LogManager.getLogger(DbUtil.class);
	
	/**
	 * Each flag holds the outcome of the most recent call of the method with the same name. The
	 * flags are shared by all callers, so a value is only meaningful right after that call
	 * returns.
	 */
	private static boolean isSuperuser,
						   checkUserCong,
						   checkUserPerson,
						   checkUserBaptism,
						   checkUserConfirmation,
						   checkUserWedding,
						   checkUserFuneral,
						   checkUserDonation;
	
	/**
	 * Same check as the two-argument overload, always showing the restricted-operation message
	 * when the user is not a superuser.
	 */
	public static boolean isSuperuser(final Shell shell) {
		return isSuperuser(shell, true);
	}
	
	/**
	 * Passing false for isErrorRaised lets a caller test superuser status silently and decide for
	 * itself what to show.
	 */
	public static boolean isSuperuser(final Shell shell, final boolean isErrorRaised) {
		final String sql = "{? = call is_superuser()}";
		IRunnableWithProgress r = new IRunnableWithProgress() {
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					CallableStatement cs = Session.prepareCall(sql);
					// Parameter 1 is the function's return value. It must be registered as
					// `BOOLEAN` before `execute` so that `getBoolean(1)` can read it afterwards.
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.execute();
					isSuperuser = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException e) {
					// A database error is treated as "not a superuser", so the caller sees a
					// refusal rather than an exception.
					isSuperuser = false;
					p.done();
					// The session is rolled back before the error is handed to the exception
					// handler.
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};

		Operation.run(shell, true, r);
		
		// Both conditions must hold: a denied user with isErrorRaised false gets no dialog, only
		// the false result.
		if (!isSuperuser && isErrorRaised)
			MessageDialog.openInformation(shell, Resources.getInfoMsgTitle(), Resources.getErrString("RestrictedOperation"));
		return isSuperuser;
	}
	
	/**
	 * Checks the permission against the session's current congregation rather than against a
	 * record id passed in by the caller.
	 */
	public static boolean checkUserCong(final Permission permission, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString(""), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_cong(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					// Parameter order is permission code, then congregation id, then a fixed
					// false. The other check methods keep this order, with their record id in
					// place of the congregation.
					cs.setInt(2, permission.getCode());
					cs.setInt(3, Session.current().getCongregation().getId());
					cs.setBoolean(4, false);
					cs.execute();
					checkUserCong = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserCong = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		if (!checkUserCong) {
			// The message key is built from the permission and the entity. For example,
			// `Permission.Write` gives "Err.NoWriteAccess.Congregation", which
			// `GuiUtil.informationDialog` then looks up and shows with no format arguments.
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Congregation";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Congregation";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Congregation";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Congregation";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserCong;
	}
	
	/**
	 * Same flow as `checkUserCong`, but personId is sent as parameter 3 and the denial keys end in
	 * ".Person".
	 */
	public static boolean checkUserPerson(final Permission permission, final int personId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.PersonAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_person(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, personId);
					cs.setBoolean(4, false);
					cs.execute();
					// Read from the out parameter and stored in the shared field, which the method
					// returns once `Operation.run` returns.
					checkUserPerson = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserPerson = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		// A false result, whether from the database or from a caught error, always opens the
		// information dialog before returning.
		if (!checkUserPerson) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Person";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Person";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Person";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Person";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserPerson;
	}
	
	/**
	 * Same flow as `checkUserPerson`, with baptismId as parameter 3 and denial keys ending in
	 * ".Baptism".
	 */
	public static boolean checkUserBaptism(final Permission permission, final int baptismId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.BaptismAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_baptism(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, baptismId);
					cs.setBoolean(4, false);
					cs.execute();
					checkUserBaptism = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					// A failed call counts as no access, so the denial dialog below still appears
					// after the error report.
					checkUserBaptism = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		if (!checkUserBaptism) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Baptism";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Baptism";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Baptism";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Baptism";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserBaptism;		
	}
	
	/**
	 * Same flow as `checkUserPerson`, with confirmationId as parameter 3 and denial keys ending in
	 * ".Confirmation".
	 */
	public static boolean checkUserConfirmation(final Permission permission, final int confirmationId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.ConfirmationAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_confirmation(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, confirmationId);
					cs.setBoolean(4, false);
					cs.execute();
					checkUserConfirmation = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserConfirmation = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		// Reached after `Operation.run` returns, so the field holds this call's result or false
		// after an error.
		if (!checkUserConfirmation) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Confirmation";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Confirmation";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Confirmation";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Confirmation";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserConfirmation;
	}
	
	/**
	 * Same flow as `checkUserPerson`, with weddingId as parameter 3 and denial keys ending in
	 * ".Wedding".
	 */
	public static boolean checkUserWedding(final Permission permission, final int weddingId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.WeddingAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_wedding(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, weddingId);
					cs.setBoolean(4, false);
					cs.execute();
					checkUserWedding = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserWedding = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		if (!checkUserWedding) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Wedding";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Wedding";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Wedding";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Wedding";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserWedding;
	}
	
	/**
	 * Same flow as `checkUserPerson`, with funeralId as parameter 3 and denial keys ending in
	 * ".Funeral".
	 */
	public static boolean checkUserFuneral(final Permission permission, final int funeralId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.FuneralAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_funeral(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, funeralId);
					cs.setBoolean(4, false);
					cs.execute();
					checkUserFuneral = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserFuneral = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		if (!checkUserFuneral) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Funeral";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Funeral";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Funeral";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Funeral";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserFuneral;		
	}

	/**
	 * Same flow as `checkUserPerson`, with donationId as parameter 3 and denial keys ending in
	 * ".Donation".
	 */
	public static boolean checkUserDonation(final Permission permission, final int donationId, Shell shell) {
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Load.DonationAccess"), IProgressMonitor.UNKNOWN);
				String sql = "{? = call check_user_donation(?, ?, ?)}";
				try {
					CallableStatement cs = Session.prepareCall(sql);
					cs.registerOutParameter(1, Types.BOOLEAN);
					cs.setInt(2, permission.getCode());
					cs.setInt(3, donationId);
					cs.setBoolean(4, false);
					cs.execute();
					checkUserDonation = cs.getBoolean(1);
					cs.close();
					p.done();
				} catch (SQLException ex) {
					checkUserDonation = false;
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Create"));
				}
			}
		};
		
		Operation.run(shell, true, r);
		
		// For `Permission.Delete` this shows "Err.NoDeleteAccess.Donation" and then returns false.
		if (!checkUserDonation) {
			String msgKey = "";
			if (permission == Permission.Read)
				msgKey = "Err.NoReadAccess.Donation";
			else if (permission == Permission.Write) 
				msgKey = "Err.NoWriteAccess.Donation";
			else if (permission == Permission.Delete) 
				msgKey = "Err.NoDeleteAccess.Donation";
			else if (permission == Permission.Admin) 
				msgKey = "Err.NoAdminAccess.Donation";
			GuiUtil.informationDialog(shell, msgKey);
		}
		return checkUserDonation;		
	}

	/**
	 * Returns the `VARCHAR` result of `get_next_doc_nr` for the given document number. It runs on
	 * the calling thread with no progress monitor, rollback or dialog, and any `SQLException` goes
	 * to the caller.
	 */
	public static String getNextDocNr(final String docNr) throws SQLException {
		String sql = "{? = call get_next_doc_nr(?)}";
		CallableStatement cs = Session.prepareCall(sql);
		cs.registerOutParameter(1, Types.VARCHAR);
		cs.setString(2, docNr);
		cs.execute();
		String result = cs.getString(1);
		// The statement is closed after the result is read. Reading an out parameter from a closed
		// statement is not allowed by JDBC.
		cs.close();
		return result;
	}
}
