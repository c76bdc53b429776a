package eelk.koguja.lib.events;

import eelk.koguja.lib.model.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the news of business objects created, modified or deleted in the database on to every registered
 * {@link IBusinessObjectListener}.
 */
public class BusinessObjectEventFactory
{
    private static final List<IBusinessObjectListener> listeners = new ArrayList<IBusinessObjectListener>();

    private BusinessObjectEventFactory()
    {
    }

    public static void addListener(IBusinessObjectListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Notifies all listeners that the object has been inserted in the database.
     *
     * @param object inserted object
     * @param data additional objects for the listeners
     */
    public static void notifyCreateListeners(BusinessObject object, Object... data)
    {
        for (IBusinessObjectListener listener : listeners)
        {
            listener.businessObjectCreated(object, data);
        }
    }

    /**
     * Notifies all listeners that the object has been modified in the database.
     *
     * @param object modified object
     */
    public static void notifyModifyListeners(BusinessObject object)
    {
        for (IBusinessObjectListener listener : listeners)
        {
            listener.businessObjectModified(object);
        }
    }

    /**
     * Notifies all listeners that the object has been deleted from the database.
     *
     * @param object deleted object
     */
    public static void notifyDeleteListeners(BusinessObject object)
    {
        for (IBusinessObjectListener listener : listeners)
        {
            listener.businessObjectDeleted(object);
        }
    }
}
