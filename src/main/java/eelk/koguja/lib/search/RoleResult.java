package eelk.koguja.lib.search;

/**
 * Search result of MRole (its search is not used).
 */
public class RoleResult extends Result
{
}
