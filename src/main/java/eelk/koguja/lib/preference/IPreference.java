package eelk.koguja.lib.preference;

/**
 * The program's preferences: a store of named values that is kept between sessions.
 */
public interface IPreference
{
    /**
     * Returns the preference store, loading it on first use.
     */
    public IPreferenceStore mGetStore();

    /**
     * Saves the preference store.
     */
    public void mSave();
}
