/*
 * Asks for a new validity period for an address, optionally applied to all persons using it at
 * once. Only in that all-at-once case does it write the period for the address, in one progress
 * operation. The validFrom and validTo fields pre-fill the period dialog and then receive the
 * user's choice, so callers can set them before running and read them afterwards. Both dialogs are
 * created on first use and reused on later runs.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgSetValidityPeriodAddress;
import eelk.koguja.app.dlg.DlgValidityAddress;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.dao.MPersonAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqModifyAddressValidity extends SeqManageAddress {

	public static final Logger logger = LogManager.getLogger( SeqModifyAddressValidity.class );

	private Date validFrom;
	private Date validTo;

	/**
	 * Set to true by save before the runnable starts and cleared inside it on a database error. It
	 * is a field because the anonymous runnable writes it.
	 */
	private boolean saveSucceeded = false;
	private DlgValidityAddress dlgValidityAddress;
	private DlgSetValidityPeriodAddress dlgValidityPeriod;

	public SeqModifyAddressValidity( Shell parent ) {
		super( parent );
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom( Date value ) {
		validFrom = value;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo( Date value ) {
		validTo = value;
	}

	@Override
	protected SeqResult exec() {

		if ( null == dlgValidityAddress )
			dlgValidityAddress = new DlgValidityAddress( modalParent.getShell( ) );

		dlgValidityAddress.setAddressText( getAddress( ).toString( ) );
		List< DomPerson > lstPersonsOnAddress = getPersonsUsingAddress( );
		dlgValidityAddress.setPersons( lstPersonsOnAddress );

		// Mitme isiku korral valib kasutaja, kas kehtivus muudetakse kõigil
		// korraga
		if ( lstPersonsOnAddress.size( ) > 1 ) {
			// With more than one person, the choice dialog must be confirmed or the sequence is
			// cancelled. With zero or one person the dialog is skipped and global mode is off.
			if ( Window.OK != dlgValidityAddress.open( ) )
				return SeqResult.SeqCancelled;
			setGlobal( dlgValidityAddress.validateAll( ) );
		} else
			setGlobal( false );

		// Küsime kehtivuse ajavahemiku
		if ( null == dlgValidityPeriod )
			dlgValidityPeriod = new DlgSetValidityPeriodAddress( modalParent.getShell( ) );
		// create() runs before the view is filled, so the current dates are shown when the dialog
		// opens.
		dlgValidityPeriod.create( );
		dlgValidityPeriod.getView( ).setValidFrom( getValidFrom( ) );
		dlgValidityPeriod.getView( ).setValidTo( getValidTo( ) );
		dlgValidityPeriod.getView( ).refresh( );

		if ( Window.OK == dlgValidityPeriod.open( ) ) {
			setValidFrom( dlgValidityPeriod.getView( ).getValidFrom( ) );
			setValidTo( dlgValidityPeriod.getView( ).getValidTo( ) );
		} else
			return SeqResult.SeqCancelled;

		// Kõigi isikute korraga muutmisel salvestame kohe
		if ( isGlobal( ) )
			if ( !save( ) )
				return SeqResult.SeqFailed;

		// Reached both after a successful global save and in non-global mode. In non-global mode
		// nothing has been written, and the chosen dates are only kept in the fields.
		return SeqResult.SeqCompleted;
	}

	private boolean save( ) {

		saveSucceeded = true;

		IRunnableWithProgress saver = new IRunnableWithProgress() {

			@Override
			public void run( IProgressMonitor p ) throws InvocationTargetException, InterruptedException {
				try {
					p.beginTask( Resources.getMsgString( "Save.Saving" ), IProgressMonitor.UNKNOWN );
					Date from = getValidFrom( );
					Date to = getValidTo( );
					// Each java.util.Date becomes a java.sql.Date with the same millisecond value,
					// and a null bound stays null.
					MPersonAddress.instance( ).modifyAll( getAddress( ).getId( ), from == null
						? null : new java.sql.Date( from.getTime( ) ), to == null ? null : new java.sql.Date( to.getTime( ) ) );
					p.done( );
				} catch ( SQLException ex ) {
					p.done( );
					SwtExceptionHandler.instance( ).Ex( ex, logger, Resources.getErrString( "Save" ) );
					saveSucceeded = false;
				}
			}
		};
		Operation.run( parent, true, saver );
		return saveSucceeded;
	}
}
