package eelk.koguja.lib.search;

/**
 * Search result of MGroup (its search is not used).
 */
public class GroupResult extends Result
{
}
