/*
 * Keeps one preference store, opened on first use and backed by the file .koguja/preferences under
 * the user's home directory. Static getStore and save delegate to one private instance. The first
 * getStore call loads the file if it exists, or creates it and its folder if it does not; save
 * writes the store only once it has been opened.
 */
package eelk.koguja.app.preference.preference;

import eelk.koguja.lib.preference.IPreference;
import eelk.koguja.lib.preference.IPreferenceStore;

import java.io.File;
import java.io.IOException;

public class Preferences implements IPreference {
   private static final Preferences mPrefs = new Preferences();
   
   private PreferenceStore store;

   private Preferences() {}
   
   public static IPreferenceStore getStore() {
      return mPrefs.mGetStore();
   }
   
   public static void save() {
      mPrefs.mSave();
   }

   @Override
   public IPreferenceStore mGetStore() {
      if(store == null) {
         String fileName = System.getProperty("user.home") + File.separator + ".koguja" + File.separator + "preferences";
         
         store = new PreferenceStore(fileName);
         File   file = new File(fileName);
         try {
            if(file.exists())
               store.load();
            else {
               File parentDir = file.getParentFile();
               if(! parentDir.exists())
                  parentDir.mkdirs();
               file.createNewFile();
            }
         }
         catch (IOException e) {
            // The failure is only printed, so getStore still returns the store, possibly without
            // loaded values.
            e.printStackTrace();
         }
      }
      return store;
   }
   
   @Override
   public void mSave() {
      if(store == null)
         return;
      try {
         store.save();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }
}
