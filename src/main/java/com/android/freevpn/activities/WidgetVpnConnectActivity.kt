/*
 * Handles a single connect or disconnect request without the full UI. On resume it either stops a
 * running VPN or asks the view model to prepare one, and it shows a progress message while the
 * state changes. It finishes once the VPN is connected or disconnected, permission is denied, or
 * an error dialog closes. With the SHOW_AD extra it instead loads an interstitial and shows
 * disconnectDialog when one exists.
 */
package com.android.freevpn.activities

import android.os.Bundle
import android.os.SystemClock
import app.ads.InterstitialAdCallback
import app.ads.VpnConnectionActivity
import app.model.ConnectionState
import app.viewmodels.VpnViewModel
import com.android.freevpn.MyApplication
import com.android.freevpn.services.VpnManagerService
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import garuda.android.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Activity started from the widget that connects or disconnects the VPN and then finishes. */
class WidgetVpnConnectActivity : VpnConnectionActivity() {

    /**
     * Holds the pending deferred retry of onDisconnected, and each new wait cancels and replaces
     * it.
     */
    var disconnectJob: Job? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.getBooleanExtra("SHOW_AD", false)) {
            InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                AdRequest.Builder().build(),
                InterstitialAdCallback(this)
            )
        }
    }

    public override fun onResume() {

        super.onResume()

        if (intent.getBooleanExtra("SHOW_AD", false)) {
            if (disconnectDialog != null) {
                disconnectDialog?.show()
            }
        } else {
            // When viewModel is null, a running VPN is left alone and no state is posted.
            if (MyApplication.vpnConnected) {
                if (viewModel != null) {
                    VpnViewModel.connectionState.postValue(ConnectionState.DISCONNECTING)
                    VpnManagerService.stopVpn(MyApplication.getInstance())
                }
            } else {

                viewModel?.prepareVpn(this)
            }

        }
    }

    override fun onConnecting() {

        showProgress(getString(R.string.MainForm_ConnectionState_Connecting))
    }

    override fun onConnected() {
        hideProgress()

        finish()
    }

    override fun onDisconnecting() {

        showProgress(getString(R.string.MainForm_ConnectionState_Disconnecting))
    }

    override fun onDisconnected() {

        // Calling finish() right away would end the activity before the two-second disconnecting
        // minimum set by showProgress, so both the hide and the finish wait. For example, a
        // disconnect reported 500 ms after the message appears waits 1500 + 100 = 1600 ms, then
        // runs this method again.
        if (progressDeadline > 0 && progressDeadline > SystemClock.uptimeMillis()) {
            // stay here until the time has elapsed
            val delay = progressDeadline - SystemClock.uptimeMillis() + 100
            disconnectJob?.cancel()
            disconnectJob = GlobalScope.launch(Dispatchers.Main) {
                delay(delay)
                onDisconnected()
            }
        } else {
            hideProgress()

            finish()
        }
    }

    public override fun onErrorDialogDismissed() {
        hideProgress()

        finish()
    }

    public override fun onVpnPermissionDenied() {
        hideProgress()

        finish()
    }
}
