/*
 * Drives the main screen of a VPN client, where the connect button, server spinner, session timer
 * and status image all follow one ConnectionState value held by the activity. The service
 * callbacks onConnecting, onConnected, onDisconnecting and onDisconnected all go through
 * updateConnectionState, which records the state and redraws the views. toggleConnection reads
 * that stored state to decide whether a tap stops a connection, offers to disconnect or starts a
 * new one. Network reachability is sampled from ConnectivityManager on resume and on tap, and the
 * networkAvailable flag decides whether the button may be enabled. onCreate wires the observers,
 * registers with the background service, fills the server list and starts the install referrer
 * client, while interstitial ads are shown on connect and reloaded on disconnect.
 */
package com.android.freevpn.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.drawerlayout.widget.DrawerLayout

import app.settings.AppSettings
import app.ads.VpnConnectionActivity
import app.ads.AdLoadedListener
import app.ads.BooleanObserver
import app.ads.ErrorObserver
import app.ads.InterstitialLoadCallback
import app.ads.ServerSelectionListener
import app.perapp.adapters.ServerListAdapter
import app.drawer.NavigationDrawer
import app.model.ConnectionState
import app.model.VpnServer
import app.servers.VpnServers
import app.prefs.AnimationString
import app.prefs.PrefsStore
import app.viewmodels.BaseViewModel
import app.viewmodels.ConnectionViewModel
import app.viewmodels.VpnViewModel
import app.viewmodels.ReferrerListener
import app.viewmodels.SessionViewModel
import app.callbacks.ui.OpenVpnServiceWrapper
import app.vpn.VpnConnectionState

import com.android.freevpn.MyApplication
import com.android.freevpn.services.VpnManagerService
import com.android.freevpn.views.ConnectButton
import com.android.freevpn.views.TimerTextView
import com.android.installreferrer.api.InstallReferrerClient
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics

import garuda.android.vpn.R

import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.mikepenz.materialdrawer.Drawer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The central object of the app. Orchestrates the UI, manages the VPN,
 * monitors network connectivity, and listens for events from the background
 * connection service.
 */
class MainActivity : VpnConnectionActivity() {

    /**
     * Created in onCreate and null before that, so the back handler and the drawer button both
     * check it before use.
     */
    private var drawerController: NavigationDrawer? = null
    /**
     * Last state drawn on screen. It starts as DISCONNECTED and is read by toggleConnection,
     * onDisconnected and onResume to pick their actions.
     */
    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Handle of the delayed DISCONNECTED redraw launched in onDisconnected. onPause cancels it so
     * that redraw does not run while the activity is paused.
     */
    private var disconnectJob: Job? = null
    /**
     * False until onResume samples connectivity. While false, the button shows the Connect label
     * and a DISCONNECTED update does not enable it.
     */
    private var networkAvailable = false
    @JvmField
    var serverAdapter: ServerListAdapter? = null
    private var sessionViewModel: SessionViewModel? = null

    /**
     * Records the new state, then sets visibility for the timer, spinner and arrow, the button's
     * enabled flag, the status image, and finally the button label or animation.
     */
    fun updateConnectionState(
        state: ConnectionState
    ) {
        // Returns before recording anything when the connect button is not in the layout, so a
        // callback that arrives without the view tree changes neither the field nor the screen.
        findViewById<ConnectButton>(R.id.connectButton) ?: return
        connectionState = state
        var imageRes = R.drawable.connecting_image
        when (state) {
            ConnectionState.CONNECTING -> {
                findViewById<TimerTextView>(R.id.durationText)?.setVisibility(
                    View.INVISIBLE
                )
                findViewById<AppCompatSpinner>(R.id.serverListSpinner)
                    ?.setVisibility(View.VISIBLE)
                findViewById<ImageView>(R.id.spinnerArrow)?.setVisibility(
                    View.VISIBLE
                )
                // Resetting the timer here clears any previous session display before a new
                // connection runs.
                findViewById<TimerTextView>(
                    R.id.durationText
                )?.resetState()
                imageRes = R.drawable.connecting_image
            }
            ConnectionState.CONNECTED -> {
                findViewById<TimerTextView>(R.id.durationText).setVisibility(
                    View.VISIBLE
                )
                findViewById<AppCompatSpinner>(R.id.serverListSpinner)?.setVisibility(
                    View.INVISIBLE
                )
                findViewById<ImageView>(R.id.spinnerArrow)?.setVisibility(
                    View.INVISIBLE
                )
                // The start time comes from the saved VPN_session_time, falling back to now. A
                // screen rebuilt mid-session therefore shows real elapsed time: saved start
                // 10:00:00 and redraw at 10:05:00 give 5 minutes, not zero.
                findViewById<TimerTextView>(R.id.durationText)?.let { textView ->
                    val sessionStart: Long = PrefsStore.getLong(
                        "VPN_session_time",
                        System.currentTimeMillis()
                    )
                    val displayName: String
                    val server: VpnServer = AppSettings.getServer()
                    displayName = server.displayName ?: ""
                    // Start the session timer only once
                    if (!textView.running) {
                        // CONNECTED can arrive twice, from onResume and from the delayed
                        // onConnected update, and the running check keeps the second call from
                        // restarting the timer.
                        textView.startTime = sessionStart
                        textView.running = true
                        textView.ticking = true
                        textView.statusText = displayName
                        textView.runTimer()
                    }
                }
                // Re-enables the button, which the DISCONNECTING branch disables.
                findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(true)
                imageRes = R.drawable.connected_image
            }
            ConnectionState.DISCONNECTING -> {
                findViewById<TimerTextView>(R.id.durationText)
                    ?.setVisibility(View.INVISIBLE)
                findViewById<TimerTextView>(R.id.durationText)
                    ?.resetState()
                findViewById<AppCompatSpinner>(R.id.serverListSpinner)
                    ?.setVisibility(View.VISIBLE)
                findViewById<ImageView>(R.id.spinnerArrow)
                    ?.setVisibility(View.VISIBLE)
                // While disconnecting the button stays disabled until a DISCONNECTED update, so a
                // tap cannot start another transition.
                findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(false)
                imageRes = R.drawable.connecting_image
            }
            ConnectionState.DISCONNECTED -> {
                findViewById<TimerTextView>(R.id.durationText)?.setVisibility(
                    View.INVISIBLE
                )
                val spinner: AppCompatSpinner? = findViewById(R.id.serverListSpinner)
                spinner?.setVisibility(
                    View.VISIBLE
                )
                findViewById<ImageView>(R.id.spinnerArrow)
                    ?.setVisibility(View.VISIBLE)
                findViewById<TimerTextView>(R.id.durationText)
                    ?.resetState()
                // Without a network the button keeps whatever enabled flag it had, and the label
                // logic below shows Connect.
                if (networkAvailable) {
                    findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(
                        true
                    )
                }
                imageRes = R.drawable.disconnected_image
            }
        }
        // CONNECTING and DISCONNECTING share connecting_image, so only the two settled states have
        // their own picture.
        findViewById<ImageView>(R.id.connectionStatusImage)?.setImageResource(imageRes)
        val button: ConnectButton? = findViewById(R.id.connectButton)

        // Show the button label, or animate it while a transition is in progress
        if (button != null) {
            val currentState: ConnectionState = this.connectionState
            val disabled = !networkAvailable

            button.clearAnimation()
            // When the network is unavailable every state falls to the else branch and shows the
            // Connect label with the string animation stopped.
            val text: String = if (!disabled) {
                when (currentState) {
                    ConnectionState.CONNECTING -> {
                        // Returns before setting text, so the animation owns the label. It is
                        // posted to the view's message queue to run after the current pass.
                        button.post { button.startConnectingAnimation() }
                        return
                    }
                    ConnectionState.CONNECTED -> {
                        AnimationString.getInstance().stopAnimation()
                        MyApplication.getInstance().getString(R.string.UI_Tray_Disconnect)
                    }
                    ConnectionState.DISCONNECTING -> {
                        button.post { button.startDisconnectingAnimation() }
                        return
                    }
                    ConnectionState.DISCONNECTED -> {
                        AnimationString.getInstance().stopAnimation()
                        MyApplication.getInstance().getString(R.string.UI_Tray_Connect)
                    }
                }
            } else {
                AnimationString.getInstance().stopAnimation()
                MyApplication.getInstance().getString(R.string.UI_Tray_Connect)
            }
            button.text = text
        }
    }

    /**
     * Stores the flag and toggles the no-network view. Losing the network only shows that view and
     * leaves the button alone, since toggleConnection rechecks connectivity on each tap.
     */
    fun setNetworkAvailable(available: Boolean) {
        networkAvailable = available
        if (available) {
            findViewById<Button>(R.id.no_network_view)
                ?.visibility = View.INVISIBLE
            // Re-enables a disabled button in every state except CONNECTED.
            if (connectionState != ConnectionState.CONNECTED && !findViewById<ConnectButton>(
                    R.id.connectButton
                ).isEnabled
            ) {
                findViewById<ConnectButton>(R.id.connectButton).isEnabled = true
            }
        } else {
            findViewById<Button>(R.id.no_network_view)?.visibility = View.VISIBLE
        }
    }

    /**
     * Back first closes an open drawer. The default back action runs only when no drawer exists or
     * it is closed.
     */
    public override fun onBackPressed() {
        val navigationDrawer: NavigationDrawer? = drawerController
        var isOpen = false
        val drawer: Drawer? = navigationDrawer?.drawer
        if (drawer != null) {
            isOpen = drawer.isDrawerOpen
        }
        if (!isOpen) {
            super.onBackPressed()
        } else {
            val drawer: Drawer? = drawerController?.drawer
            val drawerLayout: DrawerLayout? = drawer?.drawerLayout
            if (drawer != null && drawerLayout != null) {
                drawer.closeDrawer()
            }
        }
    }

    /**
     * Synchronized on the activity instance, together with onDisconnected, so the two callbacks do
     * not interleave their ad and state handling.
     */
    @Synchronized
    public override fun onConnected() {
        hideProgress()
        // Shows the interstitial from the base class only if one has finished loading.
        interstitialAd?.show(this)
        // The CONNECTED redraw waits 500 ms and then switches to Main for view work. This job is
        // not stored, so onPause does not cancel it as it does the disconnect redraw.
        GlobalScope.launch {
            delay(500L)
            withContext(Dispatchers.Main) {
                updateConnectionState(ConnectionState.CONNECTED)
            }
        }
        // The first-connect event is sent only when FIRST_CONNECT is unset and extras exist. The
        // flag is then set, so later connects skip it. If extras are null the flag stays unset,
        // and a later connect can still send the event.
        if (!PrefsStore.getBoolean("FIRST_CONNECT", false) && MyApplication.extras != null) {
            AppsFlyerLib.getInstance().trackEvent(
                this,
                "is_first_connect",
                MyApplication.extras as MutableMap<String, Any>
            )
            PrefsStore.putBoolean(
                "FIRST_CONNECT",
                true
            )
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        // The theme is set before super.onCreate and setContentView so it applies when the layout
        // inflates.
        setTheme(R.style.AppTheme)
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        sessionViewModel = ViewModelProvider(this).get(
            SessionViewModel::class.java
        )
        ConnectionViewModel.connected.observe(
            this,
            BooleanObserver(
                this
            )
        )
        BaseViewModel.errors.observe(this, ErrorObserver(this))
        val button: ConnectButton = findViewById(R.id.connectButton)
        // Every tap goes through toggleConnection, which acts on the stored connectionState rather
        // than on the button's label.
        button.setOnClickListener { Companion.toggleConnection(this@MainActivity) }

        findViewById<ImageButton>(R.id.drawerButton).setOnClickListener {
            val drawer: Drawer? = drawerController?.drawer
            if (drawer != null) {
                drawer.openDrawer()
            }
        }

        // Mobile Ads initialisation
        val adLoadedListener = AdLoadedListener(this)
        // Starts the Mobile Ads SDK. AdLoadedListener receives the initialisation callback.
        MobileAds.initialize(this, adLoadedListener)

        // Registration with VpnManagerService happens only when the base class supplies a view
        // model.
        if (viewModel != null) {
            val application: Context = MyApplication.getInstance()
            val registerIntent: Intent = VpnManagerService.buildIntent(
                MyApplication.getInstance(),
                "REGISTER_RECEIVER"
            )
            // On Android 8 and later, startService throws IllegalStateException while the app is
            // in the background. The fallback marks the intent fromBackground and starts it as a
            // foreground service. Below Android 8 the exception is swallowed and nothing starts.
            try {
                application.startService(registerIntent)
            } catch (e: IllegalStateException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerIntent.putExtra("fromBackground", true)
                    application.startForegroundService(registerIntent)
                }
            }
        }
        drawerController = NavigationDrawer(this)
        val serverList: Array<VpnServer> = VpnServers.servers
        serverAdapter = ServerListAdapter(this, serverList)
        findViewById<AppCompatSpinner>(R.id.serverListSpinner)?.adapter =
            serverAdapter
        // Selects the spinner row whose id matches the saved server. With no match the spinner
        // keeps its default row, and with duplicate ids the last match wins because each later
        // setSelection overrides the earlier one.
        var i = 0
        for (next in serverList) {
            if (AppSettings.getServer().id == next.id) {
                findViewById<AppCompatSpinner>(R.id.serverListSpinner).setSelection(
                    i
                )
            }
            i++
        }
        findViewById<AppCompatSpinner>(R.id.serverListSpinner)?.onItemSelectedListener =
            ServerSelectionListener(this)
        if (sessionViewModel != null) {
            val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(this).build()
            // The referrer client connects only while REFERRER_SENT is still false.
            // ReferrerListener receives the result.
            if (!PrefsStore.getBoolean("REFERRER_SENT", false)) {
                try {
                    referrerClient.startConnection(ReferrerListener(referrerClient))
                } catch (e: Exception) {
                    val localizedMessage: String? = e.localizedMessage
                    val description = "Referrer start connection error: " + (localizedMessage ?: "")
                    val bundle = Bundle()
                    bundle.putString("LEVEL", "ERROR")
                    bundle.putString("MESSAGE", description)
                    FirebaseAnalytics.getInstance(MyApplication.getInstance())
                        .logEvent(
                            "log_event",
                            bundle,
                        )
                }
            }
        }
    }

    public override fun onConnecting() {
        updateConnectionState(ConnectionState.CONNECTING)
    }

    @Synchronized
    public override fun onDisconnected() {
        hideProgress()
        // Drops the shown ad and its callback, then requests a fresh one so an ad can be ready for
        // the next connect.
        interstitialAd?.setFullScreenContentCallback(null)
        interstitialAd = null
        Companion.loadInterstitialAd(this)
        // When DISCONNECTING was on screen the DISCONNECTED redraw waits 2000 ms, keeping the
        // disconnecting animation up for two seconds. A drop straight from another state redraws
        // at once, still through a Main coroutine.
        val disconnectDelay: Long =
            if (connectionState == ConnectionState.DISCONNECTING) 2000L else 0L
        disconnectJob = GlobalScope.launch(Dispatchers.Main) {
            delay(disconnectDelay)
            updateConnectionState(ConnectionState.DISCONNECTED)
        }
        showRateAppDialog()
    }

    public override fun onDisconnecting() {
        updateConnectionState(ConnectionState.DISCONNECTING)
    }

    public override fun onPause() {
        // Cancelling here skips a pending DISCONNECTED redraw when the activity pauses within the
        // delay. onResume then rebuilds the state from the service.
        val job: Job? = disconnectJob
        if (job != null) {
            job.cancel()
        }
        findViewById<TimerTextView>(R.id.durationText)?.resetState()
        findViewById<Button>(R.id.no_network_view)?.visibility = View.INVISIBLE
        if (findViewById<ConnectButton>(R.id.connectButton) != null) {
            AnimationString.getInstance().stopAnimation()
        }
        super.onPause()
    }

    /**
     * Resamples the network first, adjusts the button for the stored state, then syncs the stored
     * state with the service.
     */
    public override fun onResume() {
        super.onResume()
        val application: Context = MyApplication.getInstance()
        val systemService: Any? = application.getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = systemService as? ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
        setNetworkAvailable(networkInfo != null && networkInfo.isConnectedOrConnecting)
        when (connectionState) {
            ConnectionState.DISCONNECTING -> findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(
                false
            )
            ConnectionState.DISCONNECTED -> {
                if (networkAvailable) {
                    findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(true)
                }
            }
            ConnectionState.CONNECTED -> findViewById<ConnectButton>(R.id.connectButton)?.setEnabled(
                true
            )
            else -> {}
        }
        // MyApplication.vpnConnected takes priority and forces CONNECTED.
        if (MyApplication.vpnConnected) {
            updateConnectionState(ConnectionState.CONNECTED)
            return
        }
        val serviceState: VpnConnectionState? = OpenVpnServiceWrapper.connectionState
        // A null or DISCONNECTED service state forces DISCONNECTED. Any other service state leaves
        // the stored state as it was.
        if (serviceState == null) {
            updateConnectionState(
                ConnectionState.DISCONNECTED
            )
        } else if (serviceState == VpnConnectionState.DISCONNECTED) {
            updateConnectionState(ConnectionState.DISCONNECTED)
        }
    }

    public override fun onStop() {
        hideProgress()
        super.onStop()
    }

    public override fun onVpnPermissionDenied() {}

    /**
     * Hides the progress indicator before the base class shows the dialog.
     */
    public override fun showErrorDialog(message: String) {
        hideProgress()
        super.showErrorDialog(message)
    }

    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Loads with a default AdRequest. InterstitialLoadCallback for this activity receives the
         * loaded ad or the failure.
         */
        @JvmStatic
        public fun loadInterstitialAd(mainActivity: MainActivity) {
            InterstitialAd.load(
                mainActivity,
                "ca-app-pub-0000000000000000/0000000000",
                AdRequest.Builder().build(),
                InterstitialLoadCallback(mainActivity)
            )
        }

        /**
         * A tap while connecting stops the VPN. While connected it shows the disconnect dialog
         * only if MyApplication.vpnConnected, and otherwise does nothing. While disconnected it
         * starts prepareVpn when a network is up, and otherwise shows the no-network view. A tap
         * while disconnecting does nothing.
         */
        public fun toggleConnection(mainActivity: MainActivity) {
            if (mainActivity.connectionState === ConnectionState.CONNECTING) {
                VpnManagerService.stopVpn(mainActivity)
                return
            }
            if (mainActivity.connectionState === ConnectionState.CONNECTED) {
                if (MyApplication.vpnConnected) {
                    mainActivity.disconnectDialog?.show()
                    return
                }
                return
            }
            if (mainActivity.connectionState === ConnectionState.DISCONNECTED) {
                val application: Context = MyApplication.getInstance()
                val systemService: Any? = application.getSystemService(Context.CONNECTIVITY_SERVICE)
                val connectivityManager = systemService as? ConnectivityManager
                val activeNetworkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
                // Connectivity is checked again here rather than trusting networkAvailable, which
                // is only refreshed in onResume.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting) {
                    val mainViewModel: VpnViewModel? = mainActivity.viewModel
                    mainViewModel?.prepareVpn(mainActivity)
                    return
                }
                mainActivity.findViewById<Button>(R.id.no_network_view)?.visibility =
                    View.VISIBLE
            }
        }
    }
}
