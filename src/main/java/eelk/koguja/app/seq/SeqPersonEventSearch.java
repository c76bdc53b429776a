package eelk.koguja.app.seq;

import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomPerson;

import java.util.Date;

import org.eclipse.swt.widgets.Shell;

/**
 * Base of the sequences that link the person in edit to an event record
 * (baptism, confirmation, wedding, funeral) from the person card: the subclass
 * looks for a record of the person's data on the given date and lets the user
 * either use the record found or create a new placeholder record.
 * The caller reads the result with {@link #getEvent()} and {@link #isNewEvent()}.
 *
 * @param <T> the kind of event record
 */
public abstract class SeqPersonEventSearch<T extends DomEvent> extends Sequence {

	/** The person (as entered on the person card) the event is looked up for. */
	private DomPerson person;

	/** The date of the event. */
	private Date eventDate;

	/** The record found or created. */
	private T event;

	/** True if {@link #event} is a new record that is still to be created. */
	private boolean isNewEvent;

	public SeqPersonEventSearch(Shell parent) {
		super(parent);
	}

	public DomPerson getPerson() {
		return person;
	}

	public void setPerson(DomPerson person) {
		this.person = person;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public T getEvent() {
		return event;
	}

	protected void setEvent(T event) {
		this.event = event;
	}

	public boolean isNewEvent() {
		return isNewEvent;
	}

	protected void setIsNewEvent(boolean isNewEvent) {
		this.isNewEvent = isNewEvent;
	}
}
