package eelk.koguja.lib.search;

/**
 * Search result of MRelationship (its search is not used).
 */
public class RelationshipResult extends Result
{
}
