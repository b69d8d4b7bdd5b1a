/*
 * Static access to one SharedPreferences file: every getter and setter first calls ensureInit,
 * which opens the file through the application instance when no explicit init has run. Writes use
 * commit, so each put blocks until the value is written.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.freevpn.MyApplication;

public final class PrefsStore {
   public static SharedPreferences preferences;

   public static final void ensureInit() {
      // Only the first call opens the file here; init(Context) can also be called directly and
      // replaces the handle each time.
      if (preferences == null) {
         init(MyApplication.getInstance());
      }
   }

   public static final long getLong(String key, long defaultValue) {
      ensureInit();
      SharedPreferences prefs = preferences;
      // A missing key returns defaultValue; a key stored with another type throws
      // ClassCastException.
      return prefs.getLong(key, defaultValue);
   }

   public static final String getString(String key, String defaultValue) {
      ensureInit();
      SharedPreferences prefs = preferences;
      String value = prefs.getString(key, defaultValue);
      return value;
   }

   public static final void init(Context context) {
      StringBuilder name = new StringBuilder();
      name.append(context.getPackageName());
      // Builds packageName + "_preferences", e.g. "com.example_preferences", the file the
      // platform's default shared preferences use.
      name.append("_preferences");
      // MODE_PRIVATE limits the file to this app's own user id.
      preferences = context.getSharedPreferences(name.toString(), Context.MODE_PRIVATE);
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putLong(String key, long value) {
      ensureInit();
      SharedPreferences prefs = preferences;
      // commit writes synchronously and returns whether it succeeded; that result is discarded
      // here.
      prefs.edit().putLong(key, value).commit();
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putString(String key, String value) {
      ensureInit();
      SharedPreferences prefs = preferences;
      prefs.edit().putString(key, value).commit();
   }

   public static final boolean getBoolean(String key, boolean defaultValue) {
      ensureInit();
      SharedPreferences prefs = preferences;
      return prefs.getBoolean(key, defaultValue);
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putBoolean(String key, boolean value) {
      ensureInit();
      SharedPreferences prefs = preferences;
      prefs.edit().putBoolean(key, value).commit();
   }
}
