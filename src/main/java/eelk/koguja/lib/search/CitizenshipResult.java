package eelk.koguja.lib.search;

/**
 * Search result of MCitizenship (its search is not used).
 */
public class CitizenshipResult extends Result
{
}
