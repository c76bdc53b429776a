/*
 * Builds display names for the four event states, using localized strings from Resources. listAll
 * makes one DomEventState per state for a given event type, each with the state code as its id.
 * The completed state gets a different text for baptism, confirmation, funeral and wedding.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Resources;

import java.util.ArrayList;
import java.util.List;

public class DomEventState extends BusinessObject {

	private String name;

	/**
	 * type affects only the text of the COMPLETED state.
	 */
	private DomEventState(int type, int id) {
		setId(id);
		this.name = nameOf(type, id);
	}

	/**
	 * Leaves name null, so toString returns null.
	 */
	public DomEventState() {

	}

	/**
	 * Returns four new objects in code order 0, 1, 2, 3. They are rebuilt on every call.
	 */
	public static List<DomEventState> listAll(int type) {
		List<DomEventState> allStates = new ArrayList<DomEventState>();
		allStates.add(new DomEventState(type, DomEvent.REGISTERED));
		allStates.add(new DomEventState(type, DomEvent.READY));
		allStates.add(new DomEventState(type, DomEvent.COMPLETED));
		allStates.add(new DomEventState(type, DomEvent.CANCELLED));
		return allStates;
	}
	
	
	/**
	 * Returns event state name
	 * @param type  - The event type (DomEvent.BAPTISM, DomEvent.CONFIRMATION, ...)
	 * @param stateId = event state id
	 */
	public static String nameOf(int type, Integer stateId) {
		if (stateId==null)
			return "<unknown>";
		String suffix = "";
		// DONATION, PERSON and any other type code leave suffix empty. The resource key is then
		// the same one the one-argument nameOf uses.
		switch (type) {
		case DomEvent.BAPTISM:
			suffix = ".Baptism";
			break;
		case DomEvent.CONFIRMATION:
			suffix = ".Confirmation";
			break;
		case DomEvent.FUNERAL:
			suffix = ".Funeral";
			break;
		case DomEvent.WEDDING:
			suffix = ".Wedding";
			break;
		}

		switch (stateId) {
		case DomEvent.REGISTERED:
			return Resources.getString("Event.State.Registered");
		case DomEvent.READY:
			return Resources.getString("Event.State.Ready");
		case DomEvent.COMPLETED:
			// Example: nameOf(DomEvent.FUNERAL, 2) looks up "Event.State.Completed.Funeral". With
			// type DomEvent.DONATION it looks up "Event.State.Completed".
			return Resources.getString("Event.State.Completed" + suffix);
		case DomEvent.CANCELLED:
			return Resources.getString("Event.State.Cancelled");
		default:
			return "<unknown>";
		}
	}
	
	/**
	 * Gives the same state names as nameOf(type, stateId), except that COMPLETED never gets a type
	 * suffix. A null or unknown code gives "<unknown>".
	 */
	public static String nameOf(Integer stateId) {
		if (stateId==null)
			return "<unknown>";
		switch (stateId) {
		case DomEvent.REGISTERED:
			return Resources.getString("Event.State.Registered");
		case DomEvent.READY:
			return Resources.getString("Event.State.Ready");
		case DomEvent.COMPLETED:
			return Resources.getString("Event.State.Completed");
		case DomEvent.CANCELLED:
			return Resources.getString("Event.State.Cancelled");
		default:
			return "<unknown>";
		}
	}

	public String toString() {
		return name;
	}
}
