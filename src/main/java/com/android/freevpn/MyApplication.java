/*
 * Sets up process-wide state once when the process starts: a weak static handle to the application
 * for the static getters, shared singletons, the logger, AppsFlyer attribution, and a permanent
 * observer of the published connection state. That observer keeps vpnConnected in step and
 * refreshes the protection notification only when the flag flips. The static getters work only
 * after onCreate has stored instance.
 */
package com.android.freevpn;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Observer;

import app.model.ConnectionState;
import app.net.SharedErrorMessages;
import app.prefs.AppLogger;
import app.settings.AttributionListener;
import app.viewmodels.VpnViewModel;
import app.vpn.VpnNotifications;

import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.services.ExtendedOpenVPNService;
import com.appsflyer.AppsFlyerLib;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class MyApplication extends Application {
    /**
     * Attribution key handed to AppsFlyer.
     */
    public static final String APPS_FLYER_KEY = "YOUR_APPS_FLYER_DEV_KEY";

    public static WeakReference<MyApplication> instance;
    /**
     * Follows the published connection state: true while it is CONNECTED.
     */
    public static boolean vpnConnected;
    /**
     * The last conversion data AppsFlyer delivered (AttributionListener), or null.
     */
    public static Map<String, Object> extras;

    /**
     * Throws NullPointerException if called before onCreate assigns instance, and returns null
     * once the weak reference has been cleared.
     */
    public static MyApplication getInstance() {
        return instance.get();
    }

    public static MyApplication get() {
        return getInstance();
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the static getters already work during the rest of this setup.
        instance = new WeakReference<>(this);
        SharedErrorMessages.instance = new SharedErrorMessages();
        ExtendedOpenVPNService.mainActivityClass = MainActivity.class;
        AppLogger.INSTANCE.init(this, getFilesDir(), "app_log", 1024 * 1024, false);

        // Conversion data lands in extras
        AppsFlyerLib.getInstance().init(APPS_FLYER_KEY, new AttributionListener(this), this);
        AppsFlyerLib.getInstance().startTracking(this);

        // Every change of vpnConnected refreshes the protection notification
        VpnViewModel.connectionState.observeForever(new Observer<ConnectionState>() {
            @Override
            public void onChanged(ConnectionState state) {
                boolean connected = state == ConnectionState.CONNECTED;
                // Comparing with the previous flag skips repeat updates: two non-CONNECTED states
                // in a row leave the flag false and the notification untouched.
                if (connected != vpnConnected) {
                    vpnConnected = connected;
                    VpnNotifications.instance.updateProtectionNotification(MyApplication.this);
                }
            }
        });
    }
}
