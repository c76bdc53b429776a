package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;

/**
 * Base for per-entity data access: D is the stored domain type, S the search expression and R the
 * row type that search returns.
 */
public abstract class Model<D, S, R>
{
    /**
     * Creates domain instance row in database
     * @throws java.sql.SQLException
     */
    public abstract int create(D entity)
        throws SQLException;

    /**
     * get object from database
     * @throws java.sql.SQLException
     */
    public abstract D get(int objectID)
        throws SQLException, ObjectNotFound;

    /**
     * modifies database entry.
     * @throws java.sql.SQLException
     */
    public abstract void modify(D entity)
        throws SQLException;

    /**
     * delete item by id
     * @throws java.sql.SQLException
     */
    public abstract void delete(int objectID)
        throws SQLException, ObjectNotFound;

    /**
     * Search by expression
     * @throws java.sql.SQLException
     */
    public abstract List<R> search(S s)
            throws SQLException;
}
