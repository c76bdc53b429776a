/*
 * Turns a selection of at least three person search results into one family: the persons are
 * ordered by birth date, split into father, mother and children by sex and order, and shown to the
 * user as a summary. After confirmation, missing spouse relations (type 2) in both directions,
 * child–parent relations (type 1) and sibling relations (type 3) are written, and on one choice a
 * single found address is assigned to the other persons. All writes go through the session
 * connection and are committed together at the end, or rolled back when any step throws.
 */
package eelk.koguja.app.action;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;

/**
 * ACreateFamily.java
 */
public class ACreateFamily extends AAbstractAction
{

	/**
	 * Constructor.
	 */
	public ACreateFamily(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
		setImageDescriptor(ImageFactory.getImageDescriptor(ImageFactory.ImageCollection.FAMILY));
	}

	/**
	 * At the moment we assume that each family consists of pair of parents and some children.
	 * We don't consider grandparents, relatives and of course step-brothers or children. 
	 *
	 */
	@Override
	public void run()
	{
		// Only results of person search mode are used; fewer than three cannot give two parents
		// and a child, so an information dialog ends the action.
		List <Result> results = DlgMain.instance().getVMain().getSelectedResults(VMain.SearchMode.PERSON);
		if (results.size() < 3) {
			GuiUtil.informationDialog(getShell(), "Msg.PersonResult.NonTripleSel");
			return;
		}
		// Sorts by ascending birth date so that the eldest male becomes the father and the eldest
		// non-male the mother below. Null results go last; when a lookup or comparison throws, the
		// error is reported and the pair counts as equal, letting the sort continue.
		Collections.sort(results, new Comparator<Result>() {
			@Override
			public int compare(Result r1, Result r2) {
				if (r1 == null &&  r2 == null) return 0;
				if (r1 == null) return 1;
				if (r2 == null) return -1;
				DomPerson p1;
				DomPerson p2;
				try {
					p1 = MPersonSwt.instance().get(r1.getId());
					p2 = MPersonSwt.instance().get(r2.getId());
				 	return p1.getBirthDate().compareTo(p2.getBirthDate());
				} catch (Exception e) {
					SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AEditMerge.class), Resources.getErrString("Search"));
					return 0;
					
				}
			}
		});
		try {
	 		// compile family description
			DomPerson father = null;
			DomPerson mother = null;
			List<DomPerson> homelessPersons = new ArrayList<DomPerson>();
			
			DomPerson addressedPerson = null;
			
			List<DomPerson> children = new ArrayList<DomPerson>();
			// The first person in birth order with an active address supplies the family address
			// and becomes addressedPerson; every other person, including later ones with addresses
			// of their own, goes into homelessPersons.
			DomAddress familyAddress = null;
			for (Result res : results) {
				DomPerson person = MPersonSwt.instance().get(res.getId());
									
				if (familyAddress == null) {
					familyAddress = MPersonSwt.instance().getPersonsActiveAddress(person.getId());
					if (familyAddress != null) {
						addressedPerson = person;
					} else {
						homelessPersons.add(person);
					}
				} else {
					homelessPersons.add(person);					
				}
					
				// Sex 0 is treated as male. Example after sorting: A (0, born 1950), C (0, 1980),
				// B (1, 1952 but sorted later only if born later) is simpler as A (0, 1950), B (1,
				// 1952), C (0, 1980), D (1, 1983), giving father A, mother B and children C and D;
				// any further person of either sex also becomes a child.
				if (person.getSex().intValue() == 0 && father == null)  {
					father = person;
				} else if (person.getSex().intValue() != 0 && mother == null) {
 					mother = person;
				} else {
					children.add(person);
				}
			}
			// Nothing has been written yet, so returning here needs no rollback.
			if (father == null || mother == null || children.size() < 1 ) {
				GuiUtil.informationDialog(getShell(), "Msg.PersonResult.NonFamilySel");
				return;
			}
 			StringBuilder family = new StringBuilder(father.getFirstName() + " " + father.getLastName() 
					+ "\t- " + Resources.getString("VPersonPreview.lblFather")
					+"\n" + mother.getFirstName() + " " + mother.getLastName() 
					+ "\t- " + Resources.getString("VPersonPreview.lblMother") + ""  ); 

			for (DomPerson child : children) {
				family.append("\n").append(child.getFirstName() + " " + child.getLastName()+ "\t- "
						+ (child.getSex().intValue() == 0 
						? Resources.getString("VPersonPreview.lblSon") 
						: Resources.getString("VPersonPreview.lblDaughter")));
							
			}
			int result;
			// With an address the dialog offers change address (0), relations only (1) and cancel
			// (2); without one, yes (0) and no (1). The number after the buttons, the summary and
			// the address are passed on to the dialog.
			if (familyAddress != null) {
				String [] buttons = {
						Resources.getMsgString("PersonResult.CreateFamily.ChangeAddress"),
						Resources.getMsgString("PersonResult.CreateFamily.RelationsOnly"),
						Resources.getGenString("Cancel")
				};
				result = GuiUtil.confirmationDialog(getShell(), "Msg.PersonResult.CreateFamily", buttons, 2, family.toString(), familyAddress);
			} else {
				String [] buttons = {
						Resources.getGenString("Yes"),
						Resources.getGenString("No")
				};
				result = GuiUtil.confirmationDialog(getShell(), "Msg.PersonResult.CreateFamily.NoAddress", buttons, 1, family.toString());
			}
			
			// Relations are written for 0 in either dialog and for 1 only when the three-button
			// dialog was shown; so "No" (1 without address) and cancel (2) write nothing.
			if (result == 0 || (result == 1 && (familyAddress != null))) {
				// create father-mother relationship (type 2)
				List<DomRelationship> rels = MRelationship.listMyRelationships(father.getId());
				// Type 2 is written in each direction separately, father→mother here and
				// mother→father below, each skipped when that person's list already links the two
				// in either direction.
				boolean createWife = true;
				for (DomRelationship rel : rels) {
					if (rel.getTypeId().intValue() != 2) break; // done
					if ((rel.getPerson1Id().intValue() == father.getId() && rel.getPerson2Id().intValue() == mother.getId()) 
						|| (rel.getPerson2Id().intValue() == father.getId() && rel.getPerson1Id().intValue() == mother.getId())) {
						createWife = false;
						break;
					} 
				}
				if (createWife) {
					DomRelationship r = new DomRelationship();
					r.setPerson1Id(father.getId());
					r.setPerson2Id(mother.getId());
					r.setTypeId(2);
					MRelationship.instance().set(r);
				}
				//done, check do we need to create Husband?
				boolean createHusband = true;
				rels = MRelationship.listMyRelationships(mother.getId());
				for (DomRelationship rel : rels) {
					if (rel.getTypeId().intValue() != 2) break; // done
					if ((rel.getPerson1Id().intValue() == father.getId() && rel.getPerson2Id().intValue() == mother.getId()) 
						|| (rel.getPerson2Id().intValue() == father.getId() && rel.getPerson1Id().intValue() == mother.getId())) {
						createHusband = false;
						break;
					} 
				}
				if (createHusband) {
					DomRelationship r = new DomRelationship();
					r.setPerson1Id(mother.getId());
					r.setPerson2Id(father.getId());
					r.setTypeId(2);
					MRelationship.instance().set(r);
				}
				// now go for children (parent relationship type 1, sibling type 3)
			
				for (DomPerson child : children) {
					// child - father
					 rels = MRelationship.listMyRelationships(child.getId());
					// Each child gets child→father and child→mother type 1 relations unless one
					// already links the pair in either direction; the scan stops once both are
					// found.
					boolean createFatherRS = true;
					boolean createMotherRS = true;
					for (DomRelationship rel : rels) {
						if (rel.getTypeId().intValue() != 1) continue; 
						if ((rel.getPerson1Id().intValue() == father.getId() && rel.getPerson2Id().intValue() == child.getId()) 
							|| (rel.getPerson2Id().intValue() == father.getId() && rel.getPerson1Id().intValue() == child.getId())) {
							createFatherRS = false;
						} 
						if  ((rel.getPerson1Id().intValue() == child.getId() && rel.getPerson2Id().intValue() == mother.getId()) 
							|| (rel.getPerson2Id().intValue() == child.getId() && rel.getPerson1Id().intValue() == mother.getId())) {
							createMotherRS = false;
						} 
						if (!createFatherRS && !createMotherRS) break;
						
					}
					if (createFatherRS) {
						DomRelationship r = new DomRelationship();
						r.setPerson1Id(child.getId());
						r.setPerson2Id(father.getId());
						r.setTypeId(1);
						MRelationship.instance().set(r);
					}
					if (createMotherRS) {
						DomRelationship r = new DomRelationship();
						r.setPerson1Id(child.getId());
						r.setPerson2Id(mother.getId());
						r.setTypeId(1);
						MRelationship.instance().set(r);
					}
					// Sibling relations are handled per ordered pair, child→sibling, after
					// checking the child's freshly fetched list for a type 3 link with that
					// sibling in either direction; with children C and D, C is checked against D
					// and then D against C.
					for (DomPerson sibling : children) {
						if (child.getId() != sibling.getId()) {
							rels = MRelationship.listMyRelationships(child.getId());
							boolean createSiblingRS = true;
							for (DomRelationship rel : rels) {
								if (rel.getTypeId().intValue() != 3) continue; 
								if ((rel.getPerson1Id().intValue() == sibling.getId() && rel.getPerson2Id().intValue() == child.getId()) 
									|| (rel.getPerson2Id().intValue() == sibling.getId() && rel.getPerson1Id().intValue() == child.getId())) {
									createSiblingRS = false;
									break;
								} 
								
							}
							if (createSiblingRS) {
								DomRelationship r = new DomRelationship();
								r.setPerson1Id(child.getId());
								r.setPerson2Id(sibling.getId());
								r.setTypeId(3);
								MRelationship.instance().set(r);
							}
							
						}
					}
					
				}
			}
		 	// Only the change-address choice reassigns addresses: each person in homelessPersons
		 	// gets a one-entry list built from addressedPerson's id and the family address.
		 	if (result == 0 && familyAddress != null) {// set main address for all targets.
		 		List<DomPersonAddress> addresses = new ArrayList<DomPersonAddress>();
		 		addresses.add(new DomPersonAddress(Integer.valueOf(addressedPerson.getId()), familyAddress));
		 		for (DomPerson hobo: homelessPersons) {
		 			MPersonSwt.setPersonAddresses(hobo.getId(), addresses);
		 		}
		 		
		 	}
			// Commits all relation and address writes in one step, also on the paths where nothing
			// was written.
			Session.connection().commit();
			
		} catch (Exception e) {
			// Any exception from a lookup or write rolls back the whole family before the error is
			// shown.
			Session.rollback();
			SwtExceptionHandler.instance().Ex(e, LogManager.getLogger(AEditMerge.class), Resources.getErrString("Search"));
			
		}
		
					
	}
}
