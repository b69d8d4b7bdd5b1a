package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.freevpn.MyApplication;

import kotlin.jvm.internal.Intrinsics;

public final class PrefsStore {
   public static SharedPreferences preferences;

   /**
    * Lazy setup on first access uses the application instance. Unsynchronized first calls may each
    * run init.
    */
   public static final void ensureInit() {
      if (preferences == null) {
         init(MyApplication.getInstance());
      }
   }

   public static final long getLong(String key, long defaultValue) {
      Intrinsics.checkNotNullParameter(key, "key");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      return prefs.getLong(key, defaultValue);
   }

   public static final String getString(String key, String defaultValue) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      String value = prefs.getString(key, defaultValue);
      Intrinsics.checkNotNull(value);
      return value;
   }

   public static final void init(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      StringBuilder name = new StringBuilder();
      name.append(context.getPackageName());
      // Builds packageName + "_preferences", e.g. "com.example_preferences", the file the
      // platform's default shared preferences use. Mode 0 is MODE_PRIVATE.
      name.append("_preferences");
      preferences = context.getSharedPreferences(name.toString(), 0);
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putLong(String key, long value) {
      Intrinsics.checkNotNullParameter(key, "key");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      // commit() writes synchronously and blocks the calling thread until the write finishes,
      // unlike apply().
      prefs.edit().putLong(key, value).commit();
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putString(String key, String value) {
      Intrinsics.checkNotNullParameter(key, "key");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      prefs.edit().putString(key, value).commit();
   }

   public static final boolean getBoolean(String key, boolean defaultValue) {
      Intrinsics.checkNotNullParameter(key, "key");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      return prefs.getBoolean(key, defaultValue);
   }

   @SuppressLint({"ApplySharedPref"})
   public static final void putBoolean(String key, boolean value) {
      Intrinsics.checkNotNullParameter(key, "key");
      ensureInit();
      SharedPreferences prefs = preferences;
      Intrinsics.checkNotNull(prefs);
      prefs.edit().putBoolean(key, value).commit();
   }
}
