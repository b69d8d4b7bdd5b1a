/*
 * Builds and posts the VPN's notifications: an ongoing "protection enabled" notice while
 * connected, and a minimal low-priority notification for a foreground service. Both methods run on
 * one shared instance and take its monitor while creating their channel.
 * updateProtectionNotification reads the connected flag and the hide-info setting when it is
 * called and either posts or cancels under id 2. buildServiceNotification only builds and returns
 * its notification and leaves posting it to the caller.
 */
package app.vpn;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.android.freevpn.MyApplication;
import com.android.freevpn.activities.MainActivity;
import com.android.freevpn.activities.WidgetVpnConnectActivity;

import garuda.android.vpn.R;

import app.settings.AppSettings;

import androidx.core.app.NotificationCompat;

public final class VpnNotifications {

    /**
     * The single shared instance whose monitor both methods lock around channel creation.
     */
    public static final VpnNotifications instance = new VpnNotifications();

    public final void updateProtectionNotification(Context context) {
        Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
        // Cancels id 2 when disconnected or when connection info is hidden, so an earlier notice
        // goes away; without a manager there is nothing to cancel.
        if (!MyApplication.vpnConnected || AppSettings.isHideConnectionInfo()) {
            if (notificationManager != null) {
                notificationManager.cancel(2);
                return;
            }
            return;
        }
        NotificationCompat.Builder builder;
        String title = context.getString(R.string.Notify_ProtectionEnabledTitle);
        String content = context.getString(R.string.Notify_ProtectionEnabledContent);
        String disableText = context.getString(R.string.MainPage_DisableVPN);
        MyApplication application = MyApplication.getInstance();
        // The Disable action opens WidgetVpnConnectActivity with SHOW_AD true. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing PendingIntent, and FLAG_IMMUTABLE stops the
        // receiver from changing it.
        PendingIntent vpnConnectActivityIntent = PendingIntent.getActivity(application, 0, new Intent(application, WidgetVpnConnectActivity.class).putExtra("SHOW_AD", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // It uses the same request code 0, but its different target class keeps the two
        // PendingIntents from matching and overwriting each other.
        PendingIntent mainActivityIntent = PendingIntent.getActivity(application, 0, new Intent(application, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating a channel whose id already exists
            // changes nothing, so it is done on every update without tracking whether it was made.
            synchronized (this) {
                Object channelService = context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationManager channelManager = (NotificationManager) (!(channelService instanceof NotificationManager) ? null : channelService);
                NotificationChannel notificationChannel = new NotificationChannel("app_notifications", "App notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.setBypassDnd(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (channelManager != null) {
                    channelManager.createNotificationChannel(notificationChannel);
                }
            }
            builder = new NotificationCompat.Builder(application, "app_notifications");
        } else {
            // Before O the builder takes no channel, so null is passed.
            builder = new NotificationCompat.Builder(application, (String) null);
        }
        builder.setContentIntent(mainActivityIntent);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so neither swiping nor tapping removes it; only the
        // cancel under id 2 above does.
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null sound keeps each repost silent. The stream-type overload is used from O and
            // the single-argument one before it.
            builder.setSound(null, AudioManager.STREAM_NOTIFICATION);
        } else {
            builder.setSound(null);
        }
        // The only action carries the disable label and launches the WidgetVpnConnectActivity
        // intent built above.
        builder.addAction(new NotificationCompat.Action(0, disableText, vpnConnectActivityIntent));
        if (notificationManager != null) {
            // Posting under the same id 2 replaces the earlier notice instead of adding a second
            // one.
            notificationManager.notify(2, builder.build());
        }
    }

    /**
     * Creates a NotificationChannel without a version check, so it needs API level O or later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final Notification buildServiceNotification(Service service) {
        synchronized (this) {
            Object systemService = service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
            // IMPORTANCE_MIN on this separate channel makes the service notice as unobtrusive as
            // the system allows.
            NotificationChannel notificationChannel = new NotificationChannel("vpn_connection", "Background services", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Without a NotificationManager the service is asked to stop, but the notification
                // below is still built and returned.
                service.stopSelf();
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "vpn_connection");
        builder.setSmallIcon(R.drawable.ic_notification_small);
        // Priority matters only on versions without channels. The notification carries just the
        // small icon, with no title or text.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification serviceNotification = builder.build();
        return serviceNotification;
    }
}
