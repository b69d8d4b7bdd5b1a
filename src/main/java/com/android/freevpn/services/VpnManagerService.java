/*
 * Runs as a started Android service that turns intent actions into VPN connect and disconnect
 * calls, and posts each stage of the connection to shared VpnViewModel values. The static helpers
 * build and send the intents. onStartCommand makes this service the listener on the shared
 * VpnStateHolder, picks the protocol from the intent or the saved setting, puts the shared
 * OpenVpnServiceWrapper in connection, and then dispatches on the action. The wrapper is given
 * this service as its listener, and the ConnectionListener and VpnStateListener methods update the
 * connected flags and allow at most one delayed retry per failure run. A connectivity and boot
 * receiver lives from onCreate to onDestroy.
 */
package com.android.freevpn.services;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.freevpn.MyApplication;
import com.android.freevpn.activities.WidgetVpnConnectActivity;
import com.android.freevpn.receivers.AutoConnectBroadcastReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.AppSettings;
import app.callbacks.ConnectionListener;
import app.callbacks.ui.LogListener;
import app.callbacks.ui.OpenVpnServiceWrapper;
import app.error.ApiException;
import app.error.DefaultApiException;
import app.model.ConnectionState;
import app.model.Protocol;
import app.prefs.PrefsStore;
import app.vpn.status.VpnStatusReceiver;
import app.viewmodels.VpnViewModel;
import app.vpn.ReconnectDelay;
import app.vpn.VpnNotifications;
import app.vpn.VpnStateHolder;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import org.joda.time.DateTime;

public final class VpnManagerService extends Service implements ConnectionListener, VpnStateHolder.VpnStateListener {

    /**
     * Static, so it is shared by every instance. It is set true in onConnected and false only by
     * the STOP action.
     */
    public static boolean isRunning;
    /**
     * Reassigned on every onStartCommand. It is null when no protocol could be resolved; then
     * startVpnConnection does nothing and stopVpnConnection only leaves the foreground state.
     */
    public LogListener connection;

    /**
     * Set by the START and AUTOCONNECT actions and reused by onReconnect. It stays null if the
     * intent lacked the extra.
     */
    public String gatewayIp;
    /**
     * True only between onConnected and onDisconnected. The AUTOCONNECT action reads it to decide
     * whether a disconnect is needed.
     */
    public boolean isConnected;
    /**
     * Created once per instance so that onCreate and onDestroy register and unregister the same
     * object.
     */
    public final AutoConnectBroadcastReceiver autoConnectReceiver;
    /**
     * Kept across starts of this instance. A later intent without the protocol extra keeps this
     * value instead of rereading the setting.
     */
    public Protocol protocolType;

    public VpnManagerService() {
        this.autoConnectReceiver = new AutoConnectBroadcastReceiver();
    }

    /**
     * Reads the current server host and protocol through buildIntent. Below Android O, a refused
     * start is dropped without retry. The fromBackground extra tells onStartCommand to call
     * startForeground.
     */
    public static final void startVpn(Context context) {
        Intent intent = buildIntent(context, "START_VPN_SERVICE");
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // starting from the background is refused: retry as a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("fromBackground", true);
                context.startForegroundService(intent);
            }
        }
    }

    /**
     * Carries no gateway or protocol extra, so onStartCommand falls back to protocolType or the
     * saved last protocol.
     */
    public static final void stopVpn(Context context) {
        Intent intent = new Intent(context, VpnManagerService.class).setAction("STOP_VPN_SERVICE");
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // starting from the background is refused: retry as a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("fromBackground", true);
                context.startForegroundService(intent);
            }
        }
    }

    @Override
    public void onDisconnectRequest() {
        // The autoconnect-off path calls this to disconnect.
        stopVpnConnection();
    }

    @Override
    public void onReconnect() {
        // Passes the stored gateway, which is null if no START or AUTOCONNECT intent has set it.
        startVpnConnection(this.gatewayIp);
    }

    @Override
    public void onConnecting() {
        VpnViewModel.connectionState.postValue(ConnectionState.CONNECTING);
    }

    @Override
    public void onDisconnected() {
        this.isConnected = false;
        VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onConnected() {
        isRunning = true;
        this.isConnected = true;
        if (VpnStateHolder.instance == null) {
            VpnStateHolder.instance = new VpnStateHolder();
        }
        VpnStateHolder vpnStateHolder = VpnStateHolder.instance;
        // Clearing the flag closes the two-strike window of onStatusChanged, so the next failure
        // after a good connection gets its retry again.
        vpnStateHolder.active = false;
        VpnViewModel.connectionState.postValue(ConnectionState.CONNECTED);

            // Runs after the CONNECTED state is posted, so a logging failure cannot hold back the
            // state change.
            try {
                Bundle params = new Bundle();
                params.putString("LEVEL", "INFO");
                params.putString("MESSAGE", "Connected to " + AppSettings.getServerHost());
                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("connect_event", params);
            } catch (Exception e) {
                // analytics is best-effort
            }

    }

    @Override
    public void onError(ApiException exception) {
        String message = exception.message;
        // A null message becomes an empty string, so the status value always gets a non-null
        // string.
        if (message == null) {
            message = "";
        }
        VpnViewModel.statusMessage.postValue(message);
    }

    @Override
    public void onStatusChanged(String message) {
        // Created lazily here as in the other entry points, so a callback that arrives first still
        // finds a holder.
        if (VpnStateHolder.instance == null) {
            VpnStateHolder.instance = new VpnStateHolder();
        }
        VpnStateHolder vpnStateHolder = VpnStateHolder.instance;


        // The active flag sets a two-strike rule. The first status change schedules one retry. A
        // second one that arrives before onConnected clears the flag reports
        // error_failed_reconnect and resets, so failures never chain more than one retry.
        if (vpnStateHolder.active) {
            VpnStateHolder.VpnStateListener vpnStateListener = vpnStateHolder.listener;
            if (vpnStateListener != null) {
                DefaultApiException exception = new DefaultApiException("error_failed_reconnect", null, 2);
                vpnStateListener.onError(exception);
            }
            vpnStateHolder.active = false;
            return;
        }

        // first failure: retry once after a delay
        vpnStateHolder.active = true;
        // Example: a first failure sets active and launches a coroutine that waits the 2500 delay
        // and then reconnects. A second failure before onConnected takes the error branch above.
        // GlobalScope is not cancelled by onDestroy, so the coroutine outlives the service.
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ReconnectDelay.reconnectAfterDelay(vpnStateHolder, 2500, continuation));
    }

    public final void startVpnConnection(String gatewayIp) {
        // Posted before the null check, so CONNECTING is shown even when the method returns
        // without connecting.
        VpnViewModel.connectionState.postValue(ConnectionState.CONNECTING);

        // both base URLs connect the same way
        LogListener logListener;
        // The stored default equals the compared value, so an unset base_url takes the else
        // branch.
        if (!(TextUtils.equals("https://api.backend.example/", PrefsStore.getString("base_url", "https://api.backend.example/")))) {
            logListener = this.connection;
            if (logListener == null) {
                return;
            }

        } else {
            logListener = this.connection;
            if (logListener == null) {
                return;
            }

        }
        logListener.connect(gatewayIp);
    }

    public final void stopVpnConnection() {
        // Only DISCONNECTING is posted here. DISCONNECTED comes later through the onDisconnected
        // callback.
        VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTING);

            try {
                LogListener logListener = this.connection;
                if (logListener != null) {
                    logListener.disconnect();
                }

                // Removes the notification shown for a fromBackground start. The call also runs
                // when the service never went foreground.
                stopForeground(true);
            } catch (NullPointerException t) {
                return;
            } catch (Exception t) {
                String message = t.getMessage();
                if (message == null) {
                    message = "";
                }
                VpnViewModel.statusMessage.postValue(message);
            }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The filter covers connectivity changes and boot completion. If registration throws, the
        // failure is logged and the service keeps running without the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        try {
            registerReceiver(this.autoConnectReceiver, intentFilter);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            Log.e("AutoConnect register", message);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started. Callers reach it through intents
        // from the static helpers.
        return null;
    }

    @Override
    public void onDestroy() {
        if (VpnStateHolder.instance == null) {
            VpnStateHolder.instance = new VpnStateHolder();
        }

        VpnStateHolder vpnStateHolder = VpnStateHolder.instance;
        // After destruction, the error branch of onStatusChanged has no listener to call. The next
        // onStartCommand sets the listener again.
        vpnStateHolder.listener = null;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when registration in onCreate failed.
            unregisterReceiver(this.autoConnectReceiver);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            Log.e("AutoConnect unregister", message);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int sdkInt = Build.VERSION.SDK_INT;
        // A START_STICKY service restarted after its process was killed gets a null intent.
        // Nothing is done, and START_NOT_STICKY is returned for that start.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        if (VpnStateHolder.instance == null) {
            VpnStateHolder.instance = new VpnStateHolder();
        }
        VpnStateHolder vpnStateHolder = VpnStateHolder.instance;
        // Set on every start, which undoes the null written by onDestroy.
        vpnStateHolder.listener = this;
        String action = intent.getAction();
        // A service started with startForegroundService must call startForeground soon after. The
        // fromBackground extra marks exactly those starts, and notification id 1 is reused for
        // each.
        if (sdkInt >= Build.VERSION_CODES.O && intent.getBooleanExtra("fromBackground", false)) {
            startForeground(1, VpnNotifications.instance.buildServiceNotification(this));
        }
        // The protocol of the previous start, read before this start saves its own.
        Protocol previousProtocol = AppSettings.getLastProtocol();
        if (intent.hasExtra("EXTRA_PROTOCOL_TYPE")) {
            String stringExtra = intent.getStringExtra("EXTRA_PROTOCOL_TYPE");
            // Protocol.valueOf throws for a name that matches no constant and for a null string.
            // The extra must be an exact constant name, as buildIntent writes it with name().
            Protocol extraProtocol = Protocol.valueOf(stringExtra);
            this.protocolType = extraProtocol;
            if (extraProtocol != null) {

                    // Saved right away, so the next start reads this value as its previous
                    // protocol.
                    PrefsStore.putString("LAST_CONNECTION_PROTOCOL_TYPE", extraProtocol.name());

            }
        }
        // Reached only while this instance has no protocol yet, for example a stop intent on a
        // fresh instance.
        if (this.protocolType == null) {
            this.protocolType = AppSettings.getLastProtocol();
        }
        Protocol protocol = this.protocolType;
        // Example: the last start used protocol A and this intent brings B. The shared wrapper
        // (created if needed) has its status and traffic listeners cleared, and only
        // REGISTER_RECEIVER sets them again. When the previous protocol is null or unchanged,
        // nothing is cleared.
        if (protocol != previousProtocol) {
            OpenVpnServiceWrapper previousWrapper;
            if (previousProtocol == null) {
                previousWrapper = null;
            } else {
                // The wrapper and status receiver are created lazily as singletons. The
                // SEND_RECEIVER broadcast goes out only when the receiver is first created.
                if (OpenVpnServiceWrapper.instance == null) {
                    OpenVpnServiceWrapper.instance = new OpenVpnServiceWrapper();
                    OpenVpnServiceWrapper.instance.setListener(this);
                }
                if (OpenVpnServiceWrapper.statusReceiver == null) {
                    OpenVpnServiceWrapper.statusReceiver = new VpnStatusReceiver(new Handler());
                    Application application = MyApplication.getInstance();
                    Intent receiverIntent = new Intent("SEND_RECEIVER");
                    receiverIntent.putExtra("STATUS_RECEIVER", OpenVpnServiceWrapper.statusReceiver);
                    application.sendBroadcast(receiverIntent);
                }
                previousWrapper = OpenVpnServiceWrapper.instance;
            }
            // detach the listeners of the previous protocol's wrapper
            if (previousWrapper != null) {
                VpnStatusReceiver vpnStatusReceiver = OpenVpnServiceWrapper.statusReceiver;
                if (vpnStatusReceiver != null) {
                    vpnStatusReceiver.statusListener = null;
                }
                if (vpnStatusReceiver != null) {
                    vpnStatusReceiver.trafficListener = null;
                }
            }
        }
        OpenVpnServiceWrapper openVpnWrapper;
        // Every non-null protocol resolves to the same OpenVpnServiceWrapper.instance. A null
        // protocol leaves connection null.
        if (protocol == null) {
            openVpnWrapper = null;
        } else {
            if (OpenVpnServiceWrapper.instance == null) {
                OpenVpnServiceWrapper.instance = new OpenVpnServiceWrapper();
                OpenVpnServiceWrapper.instance.setListener(this);
            }
            if (OpenVpnServiceWrapper.statusReceiver == null) {
                OpenVpnServiceWrapper.statusReceiver = new VpnStatusReceiver(new Handler());
                Application application = MyApplication.getInstance();
                Intent receiverIntent = new Intent("SEND_RECEIVER");
                receiverIntent.putExtra("STATUS_RECEIVER", OpenVpnServiceWrapper.statusReceiver);
                application.sendBroadcast(receiverIntent);
            }
            openVpnWrapper = OpenVpnServiceWrapper.instance;
        }
        this.connection = openVpnWrapper;
        if (action != null) {
            switch (action) {


                // Clears isRunning before disconnecting. Returning START_NOT_STICKY keeps the
                // system from recreating the service for this stop.
                case "STOP_VPN_SERVICE":
                    isRunning = false;
                    stopVpnConnection();
                    return Service.START_NOT_STICKY;

                case "START_VPN_SERVICE":
                    // Stored so that a later onReconnect can connect to the same gateway.
                    this.gatewayIp = intent.getStringExtra("EXTRA_GATEWAY_IP");
                    startVpnConnection(this.gatewayIp);
                    break;

                case "REGISTER_RECEIVER":
                    LogListener logListener = this.connection;
                    // The instanceof test turns any other connection type into null, so the cast
                    // below cannot fail.
                    if (!(logListener instanceof OpenVpnServiceWrapper)) {
                        logListener = null;
                    }
                    OpenVpnServiceWrapper openVpnServiceWrapper = (OpenVpnServiceWrapper) logListener;
                    if (openVpnServiceWrapper != null) {

                            if (OpenVpnServiceWrapper.statusReceiver == null) {
                                OpenVpnServiceWrapper.statusReceiver = new VpnStatusReceiver(new Handler());
                            }

                        VpnStatusReceiver vpnStatusReceiver = OpenVpnServiceWrapper.statusReceiver;
                        if (vpnStatusReceiver != null) {
                            // Points both listeners at the wrapper, reversing the clearing done on
                            // a protocol change.
                            vpnStatusReceiver.statusListener = openVpnServiceWrapper;
                        }

                        if (vpnStatusReceiver != null) {
                            vpnStatusReceiver.trafficListener = openVpnServiceWrapper;
                        }
                        Context context = MyApplication.getInstance();
                        // Hands the status receiver to ExtendedOpenVPNService under the
                        // SEND_RECEIVER action. It uses the same foreground fallback as startVpn.
                        Intent baseIntent = new Intent(context, ExtendedOpenVPNService.class);
                        baseIntent.setAction("SEND_RECEIVER");
                        baseIntent.putExtra("STATUS_RECEIVER", OpenVpnServiceWrapper.statusReceiver);
                        try {
                            context.startService(baseIntent);
                        } catch (IllegalStateException e) {

                                if (sdkInt >= Build.VERSION_CODES.O) {
                                    baseIntent.putExtra("fromBackground", true);
                                    context.startForegroundService(baseIntent);
                                }

                        }
                    }
                    return Service.START_NOT_STICKY;

                case "AUTOCONNECT_VPN_SERVICE":
                    this.gatewayIp = intent.getStringExtra("EXTRA_GATEWAY_IP");
                    boolean shouldAutoconnect = intent.getBooleanExtra("EXTRA_SHOULD_AUTOCONNECT", false);
                    if (shouldAutoconnect) {
                        MyApplication myApplication = MyApplication.getInstance();
                        Intent prepare;
                        try {
                            // VpnService.prepare returns null once the user has granted VPN
                            // consent, and a consent intent otherwise. If it throws, the
                            // autoconnect is abandoned.
                            prepare = VpnService.prepare(myApplication);
                        } catch (Exception e) {
                            break;
                        }
                        if (prepare == null) {
                            // VPN permission already granted: connect right away
                            BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ReconnectDelay.reconnectAfterDelay(vpnStateHolder, 0, continuation));
                            break;
                        }
                        // A service cannot show the consent dialog itself, so an activity is
                        // started instead. FLAG_ACTIVITY_NEW_TASK is required when starting an
                        // activity from a non-activity context.
                        Context context = MyApplication.getInstance();
                        Intent activityIntent = new Intent(MyApplication.getInstance(), WidgetVpnConnectActivity.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);

                    } else if (this.isConnected) {
                        // With autoconnect off while connected, the time is stored as an ISO-8601
                        // string and the disconnect goes through the listener, which is this
                        // service. When not connected, nothing happens.
                        DateTime dateTime = new DateTime();

                        org.joda.time.format.DateTimeFormatter dateTimeFormatter = org.joda.time.format.ISODateTimeFormat.dateTime();
                        String disconnectTime = dateTimeFormatter == null ? dateTime.toString() : dateTimeFormatter.print(dateTime);
                        PrefsStore.putString("Disconnect time", disconnectTime);

                        VpnStateHolder.VpnStateListener vpnStateListener = vpnStateHolder.listener;
                        if (vpnStateListener != null) {
                            vpnStateListener.onDisconnectRequest();
                        }

                    }

                    break;
            }
        }
        // Returned for START, AUTOCONNECT, unknown actions and a null action, so the system
        // recreates the service with a null intent after killing it.
        return Service.START_STICKY;
    }

    /**
     * Reads the host and protocol at call time. AppSettings.getProtocol() must not be null,
     * because name() is called on its result.
     */
    public static final Intent buildIntent(Context context, String action) {
        return new Intent(context, VpnManagerService.class).setAction(action).putExtra("EXTRA_GATEWAY_IP",
                AppSettings.getServerHost()).putExtra("EXTRA_PROTOCOL_TYPE", AppSettings.getProtocol().name());
    }
}
