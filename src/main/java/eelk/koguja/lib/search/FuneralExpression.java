package eelk.koguja.lib.search;

/**
 * Search criteria of funerals (MFuneral.search, f_search_funeral).
 */
public class FuneralExpression extends IndividualEventExpression
{
}
