package eelk.koguja.lib.search;

/**
 * Search expression of MEventLocation (its search is not used).
 */
public class EventLocationExpression extends Expression
{
}
