/*
 * Collects the criteria shared by every event search: congregation, document number range, state,
 * application and event date ranges, event time range, place and participant names. Subclasses add
 * their own fields and register them in their constructors, which Java runs after this one, so
 * these fourteen are registered before any subclass criterion. StateCriterion gives state values a
 * readable name in place of the number.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomEventState;

import java.sql.Date;
import java.sql.Time;

/**
 * Search criteria common to the event records (baptism, confirmation, wedding, funeral).
 */
public abstract class EventExpression extends Expression
{
    public Criterion<Integer> congregation = new Criterion<Integer>("congregation", "EventExpression.congregation", Integer.class);
    public Criterion<String> documentNumberFrom = new Criterion<String>("documentNumberFrom", "EventExpression.documentNumberFrom", String.class);
    public Criterion<String> documentNumberTo = new Criterion<String>("documentNumberTo", "EventExpression.documentNumberTo", String.class);
    /**
     * state and stateExcept share one Criterion subclass, so both print their value through
     * DomEventState.nameOf; they differ only in system name and label key.
     */
    public Criterion<Integer> state = new StateCriterion("state", "EventExpression.state");
    public Criterion<Integer> stateExcept = new StateCriterion("stateExcept", "EventExpression.stateExcept");
    public Criterion<Date> appDateStart = new Criterion<Date>("appDateStart", "EventExpression.appDateStart", Date.class);
    public Criterion<Date> appDateEnd = new Criterion<Date>("appDateEnd", "EventExpression.appDateEnd", Date.class);
    public Criterion<Date> eventDateStart = new Criterion<Date>("eventDateStart", "EventExpression.eventDateStart", Date.class);
    public Criterion<Date> eventDateEnd = new Criterion<Date>("eventDateEnd", "EventExpression.eventDateEnd", Date.class);
    /**
     * Times use java.sql.Time in criteria of their own, so a time window is given separately from
     * the date range.
     */
    public Criterion<Time> eventTimeStart = new Criterion<Time>("eventTimeStart", "EventExpression.eventTimeStart", Time.class);
    public Criterion<Time> eventTimeEnd = new Criterion<Time>("eventTimeEnd", "EventExpression.eventTimeEnd", Time.class);
    public Criterion<Integer> place = new Criterion<Integer>("place", "EventExpression.place", Integer.class);
    public Criterion<String> participantFirstName = new Criterion<String>("participantFirstName", "EventExpression.participantFirstName", String.class);
    public Criterion<String> participantLastName = new Criterion<String>("participantLastName", "EventExpression.participantLastName", String.class);

    /**
     * A criterion field declared above but not added here is not registered with the base.
     */
    public EventExpression()
    {
        addCriterion(congregation);
        addCriterion(documentNumberFrom);
        addCriterion(documentNumberTo);
        addCriterion(state);
        addCriterion(stateExcept);
        addCriterion(appDateStart);
        addCriterion(appDateEnd);
        addCriterion(eventDateStart);
        addCriterion(eventDateEnd);
        addCriterion(eventTimeStart);
        addCriterion(eventTimeEnd);
        addCriterion(place);
        addCriterion(participantFirstName);
        addCriterion(participantLastName);
    }

    /**
     * Event state, shown by its name.
     */
    private static class StateCriterion extends Criterion<Integer>
    {
        StateCriterion(String systemName, String nameKey)
        {
            super(systemName, nameKey, Integer.class);
        }

        @Override
        protected String valueToString(Integer v)
        {
            // The text comes from DomEventState.nameOf, which receives the boxed Integer as given.
            return DomEventState.nameOf(v);
        }
    }
}
