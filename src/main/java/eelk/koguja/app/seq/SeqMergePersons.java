/*
 * Merges two selected person records into the first one. Empty fields of the first person are
 * filled from the second. The second person's baptism, confirmation, wedding, funeral, donations,
 * relationships, addresses and congregation entries are moved to the first, and the second person
 * is deleted. Changes are committed once at the end through the session connection, or rolled back
 * on a database or not-found error. Afterwards only the deleted second person is announced to
 * delete listeners.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MPersonAddress;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

/**
 * Liidab kaks valitud isikut: teise isiku andmed ja seosed viiakse esimesele
 * ning teine isik kustutatakse.
 */
public class SeqMergePersons extends SeqDelete {

	public static final Logger logger = LogManager.getLogger( SeqMergePersons.class );

	public SeqMergePersons( final Shell parent ) {
		super( parent );
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {

		// Get the object:
		List<Result> results = getObjects();

		// Check the permission
		for ( Result r : results ) {
			// Every selected id must pass the delete permission check, and this happens before the
			// count is checked, so one forbidden person fails the whole sequence.
			if ( !DbUtil.checkUserPerson( IDbUtil.Permission.Delete, r.getId(), GuiUtil.activeShell() ) )
				return SeqResult.SeqFailed;
		}

		if ( results.size() != 2 ) {
			GuiUtil.informationDialog( parent, "Msg.PersonResult.NonDualSel" );
			return SeqResult.SeqFailed;
		}

		if ( !GuiUtil.confirmationDialog( parent, "Msg.PersonResult.MergeSelected" ) ) {
			return SeqResult.SeqCancelled;
		}

		// The first selected result survives and the second is treated as the duplicate, so
		// selection order decides which record is kept.
		int personId1 = results.get( 0 ).getId();
		int personId2 = results.get( 1 ).getId();

		try {
			// Esimese isiku puuduvad andmed täidetakse teise isiku andmetega
			DomPerson person1 = MPersonSwt.instance().get( personId1 );
			DomPerson person2 = MPersonSwt.instance().get( personId2 );

			// Each field is copied only when the first person's value is null, so existing data of
			// the first person always wins.
			if ( person1.getMaidenName() == null && person2.getMaidenName() != null ) person1.setMaidenName( person2.getMaidenName() );
			if ( person1.getCode() == null && person2.getCode() != null ) person1.setCode( person2.getCode() );
			if ( person1.getMaritalStatus() == null && person2.getMaritalStatus() != null ) person1.setMaritalStatus( person2.getMaritalStatus() );
			if ( person1.getBirthPlace() == null && person2.getBirthPlace() != null ) person1.setBirthPlace( person2.getBirthPlace() );
			if ( person1.getBirthDate() == null && person2.getBirthDate() != null ) person1.setBirthDate( person2.getBirthDate() );
			if ( person1.getBirthDateFuzzyEnd() == null && person2.getBirthDateFuzzyEnd() != null ) person1.setBirthDateFuzzyEnd( person2.getBirthDateFuzzyEnd() );
			if ( person1.getDeathDate() == null && person2.getDeathDate() != null ) person1.setDeathDate( person2.getDeathDate() );
			if ( person1.getDeathDateFuzzyEnd() == null && person2.getDeathDateFuzzyEnd() != null ) person1.setDeathDateFuzzyEnd( person2.getDeathDateFuzzyEnd() );
			if ( person1.getMembercard() == null && person2.getMembercard() != null ) person1.setMembercard( person2.getMembercard() );
			if ( person1.getProfession() == null && person2.getProfession() != null ) person1.setProfession( person2.getProfession() );
			if ( person1.getEmail() == null && person2.getEmail() != null ) person1.setEmail( person2.getEmail() );
			if ( person1.getLink() == null && person2.getLink() != null ) person1.setLink( person2.getLink() );
			if ( person1.getPhone() == null && person2.getPhone() != null ) person1.setPhone( person2.getPhone() );
			if ( person1.getNationalityId() == null && person2.getNationalityId() != null ) person1.setNationalityId( person2.getNationalityId() );
			if ( person1.getReligionId() == null && person2.getReligionId() != null ) person1.setReligionId( person2.getReligionId() );

			// Comments are combined rather than replaced. Comments "A" and "B" become
			// "A\n--liidetud--\nB", while an identical or null second comment leaves the first
			// unchanged.
			if ( person1.getComment() == null && person2.getComment() != null )
				person1.setComment( person2.getComment() );
			else if ( ( person2.getComment() != null ) && !person1.getComment().equals( person2.getComment() ) )
				person1.setComment( person1.getComment() + "\n--liidetud--\n" + person2.getComment() );

			if ( person1.getBook() == null && person2.getBook() != null ) person1.setBook( person2.getBook() );
			if ( person1.getPage() == null && person2.getPage() != null ) person1.setPage( person2.getPage() );

			// Ristimine esimese isiku nimele, kui esimesel seda veel pole
			DomBaptism b1 = MBaptism.getBaptismForPerson( personId1 );
			DomBaptism b2 = MBaptism.getBaptismForPerson( personId2 );
			// A baptism is moved only when the first person has none; if both have one, the
			// second's is not reassigned.
			if ( b1 == null && b2 != null ) {
				b2.setPersonId( personId1 );
				MBaptism.instance().modify( b2 );
			}

			// Konfirmatsioon esimese isiku nimele, kui esimesel seda veel pole
			DomConfirmation c1 = MConfirmation.getConfirmationForPerson( personId1 );
			DomConfirmation c2 = MConfirmation.getConfirmationForPerson( personId2 );
			if ( c1 == null && c2 != null ) {
				c2.setPersonId( personId1 );
				MConfirmation.instance().modify( c2 );
			}

			// Laulatus esimese isiku nimele, kui esimesel seda veel pole ja
			// mõlemal on sama sugu
			DomWedding w1 = MWedding.getWeddingForPerson( personId1 );
			DomWedding w2 = MWedding.getWeddingForPerson( personId2 );
			if ( w1 == null && w2 != null ) {
				// The wedding is reassigned only when both records have the same sex, and the sex
				// decides the role: 0 sets the groom id and any other value sets the bride id.
				// With differing sexes the wedding is left untouched.
				if ( person1.getSex().equals( person2.getSex() ) ) {
					if ( person1.getSex().intValue() == 0 )
						w2.setGroomId( personId1 );
					else
						w2.setBrideId( personId1 );
					MWedding.instance().modify( w2 );
				}
			}

			// Matuse liigutamine esimese isiku nimele
			DomFuneral f1 = MFuneral.getFuneralForPerson( personId1 );
			DomFuneral f2 = MFuneral.getFuneralForPerson( personId2 );
			if ( f1 == null && f2 != null ) {
				f2.setPersonId( personId1 );
				MFuneral.instance().modify( f2 );
			}

			// Annetuste liigutamine esimese isiku nimele
			List<DomDonationWithTypeName> donations1 = MDonation.listMyDonations( personId1 );
			List<DomDonationWithTypeName> donations2 = MDonation.listMyDonations( personId2 );
			for ( DomDonationWithTypeName donation2 : donations2 ) {
				// Donations the first person already has, as judged by contains on
				// DomDonationWithTypeName, are skipped. The others are reloaded as DomDonation and
				// pointed to the first person.
				if ( !donations1.contains( donation2 ) ) {
					DomDonation d2 = MDonation.instance().get( donation2.getId() );
					d2.setPersonId( personId1 );
					MDonation.instance().modify( d2 );
				}
			}

			// Sugulussuhete liigutamine
			List<DomRelationship> rels1 = MRelationship.listMyRelationships( personId1 );
			List<DomRelationship> rels2 = MRelationship.listMyRelationships( personId2 );
			// Each relationship of the duplicate is pointed at the first person on whichever side
			// the duplicate stands. A relationship linking the two merged persons matches neither
			// branch and is left alone.
			for ( DomRelationship rel2 : rels2 ) {
				boolean modify = false;
				Integer p1 = null;
				Integer p2 = null;
				// p1 keeps the duplicate's id and p2 keeps the other party's id. Both are taken
				// before the side is overwritten, so the original pair can still be ended
				// afterwards.
				if ( ( rel2.getPerson1Id().intValue() == personId2 ) && !( rel2.getPerson2Id().intValue() == personId1 ) ) {
					p1 = rel2.getPerson1Id();
					p2 = rel2.getPerson2Id();
					rel2.setPerson1Id( personId1 );
					modify = true;
				}
				else if ( ( rel2.getPerson2Id().intValue() == personId2 ) && !( rel2.getPerson1Id().intValue() == personId1 ) ) {
					p1 = rel2.getPerson2Id();
					p2 = rel2.getPerson1Id();
					rel2.setPerson2Id( personId1 );
					modify = true;
				}
				// Suhe viiakse esimesele isikule ja teise isiku suhe lõpetatakse
				if ( modify ) {

					// Kontrollime, kas sama suhe on esimesel isikul juba olemas
					for ( DomRelationship rel1 : rels1 ) {
						// The match ignores direction: a relationship of the same type between the
						// same two persons, in either order, counts as already present. In that
						// case the relationship is not saved, and only the old one is ended.
						if ( ( ( Objects.equals( rel1.getPerson1Id(), rel2.getPerson1Id() ) && Objects.equals( rel1.getPerson2Id(), rel2.getPerson2Id() ) ) || //
								( Objects.equals( rel1.getPerson1Id(), rel2.getPerson2Id() ) && Objects.equals( rel1.getPerson2Id(), rel2.getPerson1Id() ) ) //
								) && Objects.equals( rel1.getTypeId(), rel2.getTypeId() ) ) {
							modify = false;
							break;
						}
					}

					if ( modify ) MRelationship.instance().set( rel2 );
					// Ends the original pair in its stored order. With duplicate 5, survivor 3 and
					// other party 9, a row (5,9) becomes (3,9); p2=9 equals the new person2, so
					// end(5,9) runs. A row (9,5) becomes (9,3); p2=9 differs from 3, so end(9,5)
					// runs.
					if ( p2.equals( rel2.getPerson2Id() ) )
						MRelationship.instance().end( p1, p2 );
					else
						MRelationship.instance().end( p2, p1 );
				}
			}

			// Teise isiku aadresside liigutamine esimesele
			List<DomPersonAddress> addr = MPerson.getPersonAddresses( personId2 );
			int l = addr.size();
			// Addresses are moved only when the duplicate has at least one.
			if ( l > 0 ) MPersonAddress.instance().changePerson( personId2, personId1 );

			// Koguduseliikme kirjete liigutamine / ülekirjutamine
			MPerson.instance().alterPersonCongregations( personId2, personId1 );

			// Kustutame duplikaadi
			MPersonSwt.instance().delete( personId2 );

			// Esimese isiku andmed salvestatakse viimasena
			MPersonSwt.instance().modify( person1 );

			// Tehingu kinnitamine
			Connection conn = Session.connection();
			// Without a connection, nothing is committed here.
			if ( conn != null ) conn.commit();

		}
		catch ( SQLException ex ) {
			// Rolls back the session's uncommitted work before reporting the error, and no delete
			// listeners are notified.
			Session.rollback();
			SwtExceptionHandler.instance().Ex( ex, logger, Resources.getErrString( "Delete" ) );
			return SeqResult.SeqFailed;
		}
		catch ( ObjectNotFound ex ) {
			Session.rollback();
			SwtExceptionHandler.instance().Ex( ex, logger, Resources.getErrString( "ObjectNotFound" ) );
			return SeqResult.SeqFailed;
		}
		notifyDeletedListeners();
		return SeqResult.SeqCompleted;
	}

	/**
	 * @see eelk.koguja.app.seq.SeqDelete#notifyDeletedListeners()
	 */
	@Override
	protected void notifyDeletedListeners() {
		// Skips the first result, which is the kept person, and sends a delete event for each
		// later result; after a merge that is only the second. Each event carries a new DomPerson
		// holding just the id.
		List<Result> objects = getObjects();
		for ( Result r : objects.subList( 1, objects.size() ) ) {
			DomPerson p = new DomPerson();
			p.setId( r.getId() );
			BusinessObjectEventFactory.notifyDeleteListeners( p );
		}
	}
}
