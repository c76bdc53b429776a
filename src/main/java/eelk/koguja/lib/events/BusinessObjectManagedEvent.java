package eelk.koguja.lib.events;

import eelk.koguja.lib.model.BusinessObject;

import java.util.EventObject;

/**
 * Event of a control that manages a business object: the object was selected or added (1), removed (2) or the control was
 * cleared (4).
 *
 * @param <T> type of the managed business object
 */
public class BusinessObjectManagedEvent<T extends BusinessObject> extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient T businessObject;
    private final int eventType;

    /**
     * @param source control that fires the event
     * @param businessObject the managed object
     * @param eventType what happened to the object
     */
    public BusinessObjectManagedEvent(Object source, T businessObject, int eventType)
    {
        super(source);
        this.businessObject = businessObject;
        this.eventType = eventType;
    }

    public T getBusinessObject()
    {
        return businessObject;
    }

    public int getEventType()
    {
        return eventType;
    }
}
