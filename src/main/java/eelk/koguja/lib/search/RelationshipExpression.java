package eelk.koguja.lib.search;

/**
 * Search expression of MRelationship (its search is not used).
 */
public class RelationshipExpression extends Expression
{
}
