/*
 * Base for search results; the ResultSet constructor reads no columns itself.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.BusinessObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Result extends BusinessObject
{
    public Result()
    {
    }

    public Result(ResultSet rs) throws SQLException
    {
    }
    
}
