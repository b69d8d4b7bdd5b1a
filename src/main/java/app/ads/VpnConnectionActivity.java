/*
 * Base activity for screens that drive the VPN connection. It relays ViewModel connection states
 * to four abstract hooks, shows service status messages as error dialogs, handles the VPN
 * permission result, and owns both a disconnect dialog with an embedded ad and a rate-app prompt.
 * Error dialogs are deduplicated with two counters kept in preferences: errorConnectionId grows
 * with each status message, and dismissedConnectionId records the last one acknowledged. A message
 * therefore shows only while the dismissed id is below the error id.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.model.ConnectionState;
import app.prefs.PrefsStore;
import app.viewmodels.VpnViewModel;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;
import com.android.freevpn.views.AppButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import garuda.android.vpn.R;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

public abstract class VpnConnectionActivity extends BaseActivity {
    public InterstitialAd interstitialAd = null;
    /**
     * Set in onCreate. While it is null, the disconnect and permission-granted paths leave the VPN
     * service untouched.
     */
    public VpnViewModel viewModel = null;

    /**
     * The error dialog currently open, or null. A non-null value blocks showErrorDialog, and
     * DialogDismissListener clears it.
     */
    public AlertDialog alertDialog = null;

    /**
     * Built ahead of time by showDisconnectDialog and rebuilt after each dismissal, so a ready
     * dialog exists for the next request; the ad inside it is requested when the dialog is built.
     */
    public AlertDialog disconnectDialog = null;

    public long dismissedConnectionId;
    /**
     * Holds the id of the latest status message, reloaded in onResume with a default of -1. For
     * example, with error 3 and dismissed 3 stored, the next message raises the error id to 4, and
     * 3 < 4 shows it.
     */
    public long errorConnectionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(VpnViewModel.class);

        VpnViewModel.connectionState.observe(this, new Observer<ConnectionState>() {
            @Override
            public void onChanged(ConnectionState state) {
                // Null states are ignored.
                if (state != null) {
                    switch (state) {
                        case CONNECTING:
                            onConnecting();
                            break;
                        case CONNECTED:
                            onConnected();
                            break;
                        case DISCONNECTING:
                            onDisconnecting();
                            break;
                        case DISCONNECTED:
                            onDisconnected();
                            break;

                    }
                }
            }
        });
        // Status messages from the service are shown as errors. Each one gets the next error id,
        // stored so onResume reloads it, which lets showErrorDialog show it.
        VpnViewModel.statusMessage.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                errorConnectionId++;
                PrefsStore.putLong("error_connection_id", errorConnectionId);
                showErrorDialog(message);
            }
        });
        showDisconnectDialog();
    }

    @Override
    public void onPause() {
        // Closing the error dialog here runs DialogDismissListener, which clears alertDialog. The
        // error stays unacknowledged, because only the OK button records its id.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing stored, the defaults of -1 and -2 keep the dismissed id below the error id.
        errorConnectionId = PrefsStore.getLong("error_connection_id", -1L);
        dismissedConnectionId = PrefsStore.getLong("dismissed_connection_id", -2L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // Request code 1010 is handled here: RESULT_OK posts CONNECTING and starts the
            // service, and any other result goes to onVpnPermissionDenied. All other request codes
            // fall through to super.
            case 1010:
                if (resultCode == RESULT_OK) {
                    if (viewModel != null) {
                        VpnViewModel.connectionState.postValue(ConnectionState.CONNECTING);
                        VpnManagerService.startVpn(MyApplication.getInstance());
                    }
                } else {
                    onVpnPermissionDenied();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onConnecting();

    public abstract void onDisconnecting();

    public abstract void onVpnPermissionDenied();

    @SuppressLint("MissingPermission")
    public final void showDisconnectDialog() {

        View view = getLayoutInflater().inflate(R.layout.disconnect_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);

        disconnectDialog = builder.create();

        LinearLayout layout = view.findViewById(R.id.dialogAdView);
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        AdView adView = new AdView(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId("YOUR_DISCONNECT_DIALOG_AD_UNIT_ID");
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Button disconnect = view.findViewById(R.id.disconnectButton);
        if (disconnect != null) {
            disconnect.setOnClickListener(new DialogButtonClickListener(0, this));
        }

        Button cancel = view.findViewById(R.id.cancelButton);
        if (cancel != null) {
            cancel.setOnClickListener(new DialogButtonClickListener(1, this));
        }

        if (disconnectDialog != null) {
            // Each dismissal nulls the field and rebuilds, so a new dialog with a new ad request
            // replaces the closed one.
            disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    disconnectDialog = null;
                    showDisconnectDialog();
                }
            });
        }

        Dialog dialog = this.disconnectDialog;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * Hook called after an error dialog closes for any reason; it does nothing by default.
     */
    public void onErrorDialogDismissed() {
    }

    public void showErrorDialog(String message) {
        hideProgress();

        // Only one error dialog is shown at a time, and none while the activity is finishing. A
        // message that arrives meanwhile is dropped, not queued.
        if (alertDialog == null && !isFinishing()) {
            // For example, after OK on error 4 both ids are 4, and nothing shows until the next
            // message raises the error id to 5.
            if (dismissedConnectionId < errorConnectionId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = getString(R.string.app_name);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.Common_OK), new ConnectionDismissListener(this));
                alertDialog = builder.show();
                alertDialog.setOnDismissListener(new DialogDismissListener(this));
            }
        }
    }

    public final void showRateAppDialog() {
        boolean disabled = PrefsStore.getBoolean("RATE_APP_DISABLED", false);

        if (!disabled) {
            // A missing timestamp defaults to 0, the epoch, so adding 7 days gives a time long
            // past and the first call shows the prompt. Not now stores the current time, which
            // defers the prompt by 7 days.
            DateTime dateTime = new DateTime(PrefsStore.getLong("RATE_APP_MILLIS", 0L));
            BaseDateTime rateAppDate = dateTime.plusDays(7);
            if (rateAppDate.getMillis() < System.currentTimeMillis()) {
                View view = getLayoutInflater().inflate(R.layout.rate_app_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);
                builder.setCancelable(false);
                final AlertDialog rateAppDialog = builder.show();

                AppButton neverBtn = view.findViewById(R.id.neverButton);
                neverBtn.setOnClickListener(new RateAppClickListener(0, rateAppDialog));

                AppButton notNowBtn = view.findViewById(R.id.notNowButton);
                notNowBtn.setOnClickListener(new RateAppClickListener(1, rateAppDialog));

                AppButton okBtn = view.findViewById(R.id.okButton);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rating disables the prompt for good, before the store is opened.
                        PrefsStore.putBoolean("RATE_APP_DISABLED", true);
                        try {
                            // If no app handles the market scheme, startActivity throws and the
                            // web store page is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=garuda.android.vpn")));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garuda.android.vpn")));
                        }
                        rateAppDialog.dismiss();
                    }
                });
            }
        }
    }
}
