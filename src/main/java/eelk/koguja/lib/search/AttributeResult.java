package eelk.koguja.lib.search;

/**
 * Search result of MAttribute (its search is not used).
 */
public class AttributeResult extends Result
{
}
