/*
 * Handles clicks on the settings screen, with the tag given at construction choosing the action: 0
 * closes the activity, 1 flips the hide-connection-info setting, 2 sends logs, 3 opens the
 * protocol list, 4 shows an about dialog and 5 opens the store listing. The log action stops the
 * shared logger held in AppLogger, waits for its pending entries, attaches its files and the VPN
 * log as content URIs to a send chooser, then starts the logger again with its earlier directory
 * and file name. The toggle reads the setting twice before writing it, so the checkbox and the
 * stored value agree.
 */
package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.prefs.AppLogger;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.vpn.VpnNotifications;

import com.android.freevpn.MyApplication;
import com.android.freevpn.activities.ProtocolListActivity;
import com.android.freevpn.activities.SettingsActivity;
import com.android.freevpn.views.SettingsItem;

import garuda.android.vpn.R;

import com.filelog.core.writer.LogCollector;
import com.filelog.core.writer.LogWriter;
import com.filelog.core.writer.StopTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; it is fixed for the life of the listener.
     */
    public final int tag;
    public final SettingsActivity activity;

    @Override
    public final void onClick(View view) {
        int tag = this.tag;
        if (tag == 0) {
            this.activity.finish();
        } else if (tag != 1) {
            if (tag == 2) {
                // This file is attached whenever it exists, even if empty, while the collector
                // files below must also be non-empty.
                File logFile = new File(MyApplication.get().getFilesDir(), "OpenVpn.log");
                LogWriter logger = AppLogger.logger;
                File[] vonageLogFiles;
                if (logger != null) {
                    // stop the logger, wait until its pending entries are written and take its files
                    LogCollector collector = (LogCollector) logger;
                    if (collector.mDebug) {
                        System.out.println(">> processPendingLogsStopAndGetLogFilesSync");
                    }
                    // Stopping an already stopped or terminated collector throws out of onClick
                    // before any intent is built or the logger is restarted.
                    if (collector.mShouldProcessPendingLogsAndStop.get() || collector.mTerminated.get()) {
                        throw new IllegalStateException("processPendingLogsStopAndGetLogFilesSync, already stopped");
                    }
                    // The task is queued before mShouldProcessPendingLogsAndStop is set and
                    // notified under mLock, and done is awaited afterwards.
                    AtomicBoolean done = new AtomicBoolean(false);
                    collector.mExecutor.execute(new StopTask(collector, done));
                    synchronized (collector.mLock) {
                        collector.mShouldProcessPendingLogsAndStop.set(true);
                        // The flag, the batch close and the notify happen in one block on mLock,
                        // so a thread waiting on mLock cannot resume between them.
                        collector.closeCurrentBatch();
                        collector.mLock.notify();
                    }
                    // Blocks the clicking thread until done is notified; the check skips the wait
                    // when done is already true, so a notify sent before this block is not waited
                    // for in vain.
                    synchronized (done) {
                        if (!done.get()) {
                            try {
                                done.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (collector.mDebug) {
                        System.out.println("<< processPendingLogsStopAndGetLogFilesSync, mTerminated " + collector.mTerminated);
                    }
                    vonageLogFiles = collector.mLogFiles;
                    // A null list becomes an empty array, so the attach loop below adds nothing
                    // from the collector.
                    if (vonageLogFiles == null) {
                        vonageLogFiles = new File[0];
                    }
                } else {
                    vonageLogFiles = new File[0];
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // Lets the chosen app read the content URIs passed in the stream extra.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                StringBuffer subject = new StringBuffer();
                // The subject joins the app name and Help strings with a dash, for example "Name -
                // Help".
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject.append(activity.getString(R.string.app_name)).append(" - ").append(activity.getString(R.string.Help)).toString());
                ArrayList logFileUris = new ArrayList();
                Uri uri;
                if (logFile.exists()) {
                    // The file must lie under a path configured for this FileProvider authority,
                    // or getUriForFile throws IllegalArgumentException.
                    uri = FileProvider.getUriForFile(activity, "garuda.android.vpn.fileprovider", logFile);
                    logFileUris.add(uri);
                }

                for (File extraLogFile : vonageLogFiles) {
                    // Example: with the VPN log present and collector files of 200 and 0 bytes,
                    // two URIs are sent.
                    if (extraLogFile.exists() && extraLogFile.length() > 0L) {
                        uri = FileProvider.getUriForFile(activity, "garuda.android.vpn.fileprovider", extraLogFile);
                        logFileUris.add(uri);
                    }
                }

                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFileUris);
                // startActivity returns once the chooser is requested, not after anything is sent,
                // so the restart below does not wait for the receiving app.
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.send_logfile)));

                // start the logger again after its files were taken
                try {
                    // The restart runs right after the chooser opens. An IOException from it is
                    // printed and the stopped logger is dropped, so a later tap sends OpenVpn.log
                    // alone.
                    LogWriter restartLogger = AppLogger.logger;
                    if (restartLogger != null) {
                        LogCollector collector = (LogCollector) restartLogger;
                        if (collector.mDebug) {
                            System.out.println("initVoNaLoggerAfterStopping");
                        }
                        // Reuses the stored directory and file name, so the restarted logger
                        // writes where the stopped one did.
                        collector.start(collector.mDirectory, collector.mFileName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.logger = null;
                }
            } else if (tag != 3) {
                if (tag != 4) {
                    if (tag != 5) {
                        throw null;
                    }

                    // Any exception from the market link, such as no app handling that scheme,
                    // falls back to the web page; a failure there propagates.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=garuda.android.vpn")));
                    } catch (Exception e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garuda.android.vpn")));
                    }
                } else {
                    // setItems reports the tapped position to PolicyClickListener: 0 for the
                    // privacy policy, 1 for the terms of service.
                    String[] items = new String[]{activity.getString(R.string.Settings_PrivacyPolicyTitle), activity.getString(R.string.SettingsPage_TermsOfService)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.about));
                    builder.setItems(items, new PolicyClickListener(activity));
                    builder.show();
                }
            } else {
                this.activity.startActivity(new Intent(this.activity, ProtocolListActivity.class));
            }
        } else {
            // If the view is not found, only the stored setting and the notification change.
            SettingsItem hideConnection = (SettingsItem) this.activity.findViewCached(R.id.hideConnection);
            if (hideConnection != null) {
                hideConnection.setCheckBox(!AppSettings.isHideConnectionInfo());
            }

            // Both reads come before the write, so each sees the old value; stored true gives an
            // unchecked box and stores false.
            boolean hide = !AppSettings.isHideConnectionInfo();
            PrefsStore.putBoolean("HIDE_CONNECTION_INFO", hide);
            // Refreshed after the preference is written.
            VpnNotifications.instance.updateProtectionNotification(MyApplication.get());
        }
    }

    public ActionClickListener(int tag, SettingsActivity activity) {
        this.tag = tag;
        this.activity = activity;
    }
}
