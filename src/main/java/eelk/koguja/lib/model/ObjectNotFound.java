package eelk.koguja.lib.model;

/**
 * Thrown by the data access layer when the requested row does not exist in the database.
 */
public class ObjectNotFound extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param objectId database id of the object that was not found
     */
    public ObjectNotFound(int objectId) {
        super("Object not found: id = " + objectId);
    }
}
