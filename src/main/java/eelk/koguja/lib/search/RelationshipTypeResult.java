package eelk.koguja.lib.search;

/**
 * Search result of MRelationshipType (its search is not used).
 */
public class RelationshipTypeResult extends Result
{
}
