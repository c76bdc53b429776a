package eelk.koguja.lib.search;

/**
 * Search criteria of confirmations (MConfirmation.search, f_search_confirmation).
 */
public class ConfirmationExpression extends IndividualEventExpression
{
}
