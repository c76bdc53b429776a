/*
 * Contract for preference values that are looked up by name and read or written as strings, ints
 * or booleans.
 */
package eelk.koguja.lib.preference;

/**
 * Named preference values.
 */
public interface IPreferenceStore
{
    public boolean contains(String name);

    public String getString(String name);

    public int getInt(String name);

    public boolean getBoolean(String name);

    public void setValue(String name, String value);

    public void setValue(String name, int value);

    public void setValue(String name, boolean value);
}
