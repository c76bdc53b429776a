package eelk.koguja.lib.search;

/**
 * Search expression of MCitizenship (its search is not used).
 */
public class CitizenshipExpression extends Expression
{
}
