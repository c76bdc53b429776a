package eelk.koguja.app.preference.preference;

import eelk.koguja.lib.preference.IPreferenceStore;

import java.io.IOException;

/**
 * Preference store kept in a properties file; the work is done by JFace's PreferenceStore (which is not meant to be
 * subclassed, so it is wrapped).
 */
public class PreferenceStore implements IPreferenceStore {
   private final org.eclipse.jface.preference.PreferenceStore store;

   public PreferenceStore(String fileName) {
      store = new org.eclipse.jface.preference.PreferenceStore(fileName);
   }

   public void load() throws IOException {
      store.load();
   }

   public void save() throws IOException {
      store.save();
   }

   @Override
   public boolean contains(String name) {
      return store.contains(name);
   }

   @Override
   public String getString(String name) {
      return store.getString(name);
   }

   @Override
   public int getInt(String name) {
      return store.getInt(name);
   }

   @Override
   public boolean getBoolean(String name) {
      return store.getBoolean(name);
   }

   // JFace's setValue stores nothing for a value equal to the default (0, false, ""): putValue stores it
   @Override
   public void setValue(String name, String value) {
      store.putValue(name, value);
   }

   @Override
   public void setValue(String name, int value) {
      store.putValue(name, Integer.toString(value));
   }

   @Override
   public void setValue(String name, boolean value) {
      store.putValue(name, Boolean.toString(value));
   }
}
