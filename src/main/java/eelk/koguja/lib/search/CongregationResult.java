package eelk.koguja.lib.search;

/**
 * Search result of MCongregation (its search is not used).
 */
public class CongregationResult extends Result
{
}
