package eelk.koguja.lib.events;

import eelk.koguja.lib.model.BusinessObject;

import java.util.EventListener;

/**
 * Listener of a control that manages a business object (e.g. the person selection control).
 *
 * @param <T> type of the managed business object
 */
public interface IBusinessObjectManagedListener<T extends BusinessObject> extends EventListener
{
    public void businessObjectManaged(BusinessObjectManagedEvent<T> e);
}
