package eelk.koguja.lib.search;

/**
 * Search result of MGroupName (its search is not used).
 */
public class GroupNameResult extends Result
{
}
