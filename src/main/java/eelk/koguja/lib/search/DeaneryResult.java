package eelk.koguja.lib.search;

/**
 * Search result of MDeanery (its search is not used).
 */
public class DeaneryResult extends Result
{
}
