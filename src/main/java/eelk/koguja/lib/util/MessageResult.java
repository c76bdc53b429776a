package eelk.koguja.lib.util;

/**
 * Button the user chose in a message dialog.
 */
public enum MessageResult
{
    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    Yes, No, Cancel, None
}
