package eelk.koguja.lib.util;

/**
 * User interface helpers (dialogs, clipboard, focus); implemented by the GUI layer.
 */
public interface iGuiUtil
{
}
