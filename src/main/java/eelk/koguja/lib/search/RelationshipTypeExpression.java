package eelk.koguja.lib.search;

/**
 * Search expression of MRelationshipType (its search is not used).
 */
public class RelationshipTypeExpression extends Expression
{
}
