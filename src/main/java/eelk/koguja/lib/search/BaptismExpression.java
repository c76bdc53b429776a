package eelk.koguja.lib.search;

/**
 * Search criteria of baptisms (MBaptism.search, f_search_baptism).
 */
public class BaptismExpression extends IndividualEventExpression
{
}
