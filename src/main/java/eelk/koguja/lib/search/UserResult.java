package eelk.koguja.lib.search;

/**
 * Search result of MUser (its search is not used).
 */
public class UserResult extends Result
{
}
