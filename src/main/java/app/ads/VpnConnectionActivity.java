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

import androidx.appcompat.app.AlertController;

import app.model.ConnectionState;
import app.prefs.PrefsStore;
import app.viewmodels.VpnViewModel;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;
import com.android.freevpn.views.AppButton;

import garuda.android.vpn.R;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

/**
 * Base for screens that follow the VPN connection state. Subclasses supply the four state hooks
 * and the permission-denied hook.
 */
public abstract class VpnConnectionActivity extends BaseActivity {
    public h.b.b.d.a.a0.a interstitialAd = null;
    public VpnViewModel viewModel = null;

    public n.b.c.g alertDialog = null;

    public n.b.c.g disconnectDialog = null;

    public long dismissedConnectionId;
    public long errorConnectionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = n.h.b.e.H(this).a(VpnViewModel.class);

        VpnViewModel.connectionState.d(this, new n.o.r_2() {
            @Override
            public void a(Object value) {
                ConnectionState state = (ConnectionState) value;
                // Null states are ignored. The cases rely on ConnectionState's declaration order,
                // so reordering that enum silently swaps the hooks. Ordinals above 3 do nothing.
                if (state != null) {
                    // dispatch on the state's position in ConnectionState
                    switch (state.ordinal()) {
                        case 0:
                            onDisconnected();
                            break;
                        case 1:
                            onConnected();
                            break;
                        case 2:
                            onDisconnecting();
                            break;
                        case 3:
                            onConnecting();
                            break;

                    }
                }
            }
        });
        // The disconnect dialog is prepared up front and rebuilt on every dismiss, so one is
        // always ready.
        showDisconnectDialog();
    }

    @Override
    public void onPause() {
        // Dismissing here runs DialogDismissListener, which clears alertDialog so a later
        // showErrorDialog can build a new one.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The defaults differ on purpose: with nothing stored, dismissed (-2) is less than error
        // (-1), so the first error dialog is allowed.
        errorConnectionId = PrefsStore.getLong("error_connection_id", -1L);
        dismissedConnectionId = PrefsStore.getLong("dismissed_connection_id", -2L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 1010 must match the request code used when asking for VPN permission. Handled codes
        // return without reaching super.
        switch (requestCode) {
            case 1010:
                if (resultCode == RESULT_OK) {
                    if (viewModel != null) {
                        // The state is set to CONNECTING before the service starts, so observers
                        // switch at once.
                        VpnViewModel.connectionState.h(ConnectionState.CONNECTING);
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

    /**
     * Builds the disconnect dialog, requests an ad into its dialogAdView slot and wires mode 0
     * (disconnect) and mode 1 (cancel) to the buttons.
     */
    @SuppressLint("MissingPermission")
    public final void showDisconnectDialog() {

        View view = getLayoutInflater().inflate(R.layout.disconnect_dialog, null);
        n.b.c.g.a builder = new n.b.c.g.a(this);
        builder.d(view);
        builder.a.k = true;

        disconnectDialog = builder.a();

        // disconnect_dialog must contain dialogAdView, or addView below throws.
        LinearLayout layout = view.findViewById(R.id.dialogAdView);
        h.b.b.d.a.g adSize = h.b.b.d.a.g.l;
        h.b.b.d.a.k adView = new h.b.b.d.a.i(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId("YOUR_DISCONNECT_DIALOG_AD_UNIT_ID");
        layout.addView(adView);
        h.b.b.d.a.f adRequest = new h.b.b.d.a.f(new h.b.b.d.a.f.a());
        adView.a(adRequest);

        Button disconnect = view.findViewById(R.id.disconnectButton);
        if (disconnect != null) {
            disconnect.setOnClickListener(new DialogButtonClickListener(0, this));
        }

        Button cancel = view.findViewById(R.id.cancelButton);
        if (cancel != null) {
            cancel.setOnClickListener(new DialogButtonClickListener(1, this));
        }

        if (disconnectDialog != null) {
            // Each dismiss drops this dialog and builds a fresh one, so every showing inflates a
            // new view and makes a new ad request.
            disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    disconnectDialog = null;
                    showDisconnectDialog();
                }
            });
        }

        Dialog son = this.disconnectDialog;
        if (son != null) {
            Window window = son.getWindow();
            if (window != null) {
                // With a transparent window background, only the inflated layout draws a
                // background.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * No-op hook, called by DialogDismissListener after the error dialog closes.
     */
    public void onErrorDialogDismissed() {
    }

    /**
     * Shows at most one error dialog, never while finishing, and only for an error newer than the
     * last one the user dismissed. For example, error 6 with dismissed 5 shows, but error 5 with
     * dismissed 5 does not.
     */
    public void showErrorDialog(String message) {
        hideProgress();

        if (alertDialog == null && !isFinishing()) {
            if (dismissedConnectionId < errorConnectionId) {
                n.b.c.g.a builder = new n.b.c.g.a(this);
                String title = getString(R.string.app_name);
                AlertController.b params = builder.a;
                params.d = title;
                params.f = message;
                params.k = true;
                // OK records this error id as dismissed, so the same error is not shown again.
                builder.c(getString(R.string.Common_OK), new ConnectionDismissListener(this));
                alertDialog = builder.e();
                alertDialog.setOnDismissListener(new DialogDismissListener(this));
            }
        }
    }

    /**
     * Once RATE_APP_DISABLED is set, this never shows again. Otherwise the moment derived from
     * RATE_APP_MILLIS must be earlier than now. "Not now" resets that stored base to the current
     * time.
     */
    public final void showRateAppDialog() {
        boolean disabled = PrefsStore.getBoolean("RATE_APP_DISABLED", false);

        if (!disabled) {
            DateTime dateTime = new DateTime(PrefsStore.getLong("RATE_APP_MILLIS", 0L));
            BaseDateTime rateAppDate = dateTime.q(dateTime.d().h().b(dateTime.h(), 7));
            if (rateAppDate.h() < System.currentTimeMillis()) {
                View view = getLayoutInflater().inflate(R.layout.rate_app_dialog, null);
                n.b.c.g.a builder = new n.b.c.g.a(this);
                builder.d(view);
                builder.a.k = false;
                final n.b.c.g rateAppDialog = builder.e();

                AppButton neverBtn = view.findViewById(R.id.neverButton);
                neverBtn.setOnClickListener(new RateAppClickListener(0, rateAppDialog));

                AppButton notNowBtn = view.findViewById(R.id.notNowButton);
                notNowBtn.setOnClickListener(new RateAppClickListener(1, rateAppDialog));

                AppButton okBtn = view.findViewById(R.id.okButton);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prompts are disabled before leaving, so returning to the app cannot ask
                        // again.
                        PrefsStore.putBoolean("RATE_APP_DISABLED", true);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                        }
                        rateAppDialog.dismiss();
                    }
                });
            }
        }
    }
}
