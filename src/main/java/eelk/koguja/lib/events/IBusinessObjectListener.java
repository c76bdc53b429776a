package eelk.koguja.lib.events;

import eelk.koguja.lib.model.BusinessObject;

import java.util.EventListener;

/**
 * Listener of business objects created, modified or deleted in the database. Register with
 * {@link BusinessObjectEventFactory#addListener(IBusinessObjectListener)}.
 */
public interface IBusinessObjectListener extends EventListener
{
    /**
     * Called when an instance of BusinessObject is inserted in the database.
     *
     * @param object inserted object
     * @param data additional objects that the inserting sequence passes on
     */
    public void businessObjectCreated(BusinessObject object, Object... data);

    /**
     * Called when an instance of BusinessObject is modified in the database.
     *
     * @param object modified object
     */
    public void businessObjectModified(BusinessObject object);

    /**
     * Called when an instance of BusinessObject is deleted from the database.
     *
     * @param object deleted object (at least its id is set)
     */
    public void businessObjectDeleted(BusinessObject object);
}
