package eelk.koguja.lib.search;

/**
 * Search result of MEventLocation (its search is not used).
 */
public class EventLocationResult extends Result
{
}
