/*
 * Runs an OpenVPN connection for the app. connect makes sure a stored client certificate has not
 * expired, and requests a new one when needed by posting a freshly generated certificate signing
 * request over HTTP. startVpn then builds a config text holding that certificate and its key,
 * parses it into a profile, saves the profile and starts the VPN service by intent. The OpenVPN
 * library reports state through updateState, which maps its levels to the app's connection states
 * and tells listener. The companion's statusReceiver and connectionState are shared with
 * disconnect, and most failures are logged as Firebase Analytics events and then end in
 * disconnect.
 */
package app.callbacks.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.android.freevpn.MyApplication
import com.android.freevpn.services.ExtendedOpenVPNService
import com.google.firebase.analytics.FirebaseAnalytics

import de.blinkt.openvpn.core.OpenVPNService

import garuda.android.vpn.R

import app.settings.AppSettings
import app.callbacks.ConnectionListener
import app.error.ApiException
import app.model.ProfileInfo
import app.model.Protocol
import app.net.SharedErrorMessages
import app.prefs.PrefsStore
import app.vpn.status.VpnStatusReceiver
import app.viewmodels.BaseViewModel
import app.vpn.VpnConnectionState

import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.StringReader
import java.io.StringWriter
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Random
import java.util.concurrent.TimeUnit

import javax.security.auth.x500.X500Principal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import org.bouncycastle.util.io.pem.PemWriter

import org.joda.time.DateTime

@Suppress("DEPRECATION")
class OpenVpnServiceWrapper : LogListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * Shared by every instance. startVpn dereferences statusReceiver with !!, so it must be set
     * before startVpn runs.
     */
    companion object {
        @JvmField var instance: OpenVpnServiceWrapper? = null
        @JvmField var statusReceiver: VpnStatusReceiver? = null
        /**
         * Starts as DISCONNECTED. Both disconnect and updateState's DISCONNECTED branch set it to
         * null, and updateState reads null as "already reported as disconnected".
         */
        var connectionState: VpnConnectionState? = VpnConnectionState.DISCONNECTED
    }

    /**
     * Gets onConnected, onConnecting, onStatusChanged and onDisconnected from updateState, and a
     * delayed onDisconnected from disconnect.
     */
    var listener: ConnectionListener? = null

    /**
     * Asks the service to stop through an app-wide broadcast. It also detaches this object from
     * statusReceiver, so later status and traffic reports stop reaching it. It clears
     * connectionState and reports the disconnect to listener one second later on the main thread.
     */
    override fun disconnect() {

        MyApplication.getInstance().sendBroadcast(Intent("DISCONNECT_OPENVPN_SERVICE"))
        statusReceiver?.statusListener = null
        statusReceiver?.trafficListener = null
        // With the state null, updateState treats the DISCONNECTED report that may follow as no
        // change, so listener hears of the disconnect only once, from the delayed call below.
        connectionState = null
        // The same key is written on connect and on a reported disconnect, so it holds the time of
        // the latest change.
        PrefsStore.putLong("VPN_session_time", System.currentTimeMillis())
        // The listener is read when the one-second delay ends, not when disconnect is called.
        GlobalScope.async(Dispatchers.Main) {
            delay(1000)
            listener?.onDisconnected()
        }
    }

    fun buildConfig(serverIP: String, freePort: String) : String {

        var config = """client
dev tun
proto %protocol%
remote %server% %port%
cipher AES-256-CBC
auth SHA256
resolv-retry infinite
nobind
persist-key
persist-tun
mute-replay-warnings
verb 3
reneg-sec 0
remote-cert-tls server
verify-x509-name "ExampleVpn VPN Server" name
tls-version-min 1.2

<tls-crypt>
-----BEGIN OpenVPN Static key V1-----
<TLS_CRYPT_STATIC_KEY>
-----END OpenVPN Static key V1-----
</tls-crypt>

<ca>
-----BEGIN CERTIFICATE-----
MIICbDCCAc+gAwIBAgIQNpNx6K7qzLIFFIgPT9APTDAKBggqhkjOPQQDBDBTMRYw
FAYDVQQKEw1UdW5uZWxTZXJ2ZXJzMRkwFwYDVQQLExBUdW5uZWxTZXJ2ZXJzIENB
MR4wHAYDVQQDExVUdW5uZWxTZXJ2ZXJzIFJvb3QgQ0EwHhcNMjAwMTA4MTgwOTU4
WhcNMzAwMTA1MTgwOTU4WjBTMRYwFAYDVQQKEw1UdW5uZWxTZXJ2ZXJzMRkwFwYD
VQQLExBUdW5uZWxTZXJ2ZXJzIENBMR4wHAYDVQQDExVUdW5uZWxTZXJ2ZXJzIFJv
b3QgQ0EwgZswEAYHKoZIzj0CAQYFK4EEACMDgYYABADnSkXa6+0v63ytxUJ8BuLo
02s8l7Xo4XkQI0mQVKj5gUV7eoor+lZWmyHwrhJuZ1aOaZd+aR/58xx93nKcP/PH
fQHiHIf3v4yc0tZ9fVM57SoE0sxRZHr30yzS635UQAzTnhFrIBwvN1NOwXVXtolc
VcCxkjyLFQqZRZgu/E50JGokTKNCMEAwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB
/wQFMAMBAf8wHQYDVR0OBBYEFCsTX6tJeXqAc6Hq8G1LMs459Y9xMAoGCCqGSM49
BAMEA4GKADCBhgJBHDWesicvIs12wbJW+bLJKL8AAo242/e7cjC7IrLFhIkDydfW
aHkXhDFL9giyeH8/x2nn4GEvNQ208nrWmAZlb7cCQWQINJcMq+0iELNb+UwgOO6b
7DaEkp6f3mjzodHvALVruGs5MijgPSIeH1EDKVmiWe8pSOiPg93PJtRODjTWIb/Z
-----END CERTIFICATE-----
</ca>

"""


        config = config.replace("%server%", serverIP)
        config = config.replace("%port%", freePort)

        // Every protocol setting other than OPEN_VPN_UDP gives tcp.
        config = if (AppSettings.getProtocol() == Protocol.OPEN_VPN_UDP) {
            config.replace("%protocol%", "udp")
        } else {
            config.replace("%protocol%", "tcp")
        }
        // The stored ProfileInfo keeps the certificate PEM in name and the key PEM in address.
        // With no stored certificate, both blocks are written empty.
        config += "<cert>\n" + (AppSettings.certificate?.name ?: "") + "</cert>\n"
        config += "\n<key>\n" + (AppSettings.certificate?.address ?: "") + "</key>"

        return config
    }

    /**
     * Parses the built config into a profile and checks it. On failure it disconnects and shows a
     * toast. Otherwise it saves the profile and starts the service, after attaching this object to
     * statusReceiver so that state and byte-count reports arrive here.
     */
    fun startVpn(host: String) {

        statusReceiver?.statusListener = this
        statusReceiver?.trafficListener = this
        val cp = de.blinkt.openvpn.core.ConfigParser()
        val freePort = (Random().nextInt(101) + 3000).toString() // random port between 3000 and 3100
        var vp: de.blinkt.openvpn.VpnProfile? = null
        try {
            cp.parseConfig(StringReader(buildConfig(host, freePort)))
            vp = cp.convertProfile()
            // checkProfile returns the resource id of an error message. Any id other than
            // no_error_found is turned into a ConfigParseError, which the catch below handles.
            if (vp.checkProfile() != R.string.no_error_found) throw de.blinkt.openvpn.core.ConfigParser.ConfigParseError(MyApplication.getInstance().getString(vp.checkProfile()))
            // A non-empty blacklist is stored as the app list and marked as disallowed, so the
            // listed apps are kept out of the tunnel.
            if (AppSettings.getBlackList().isNotEmpty()) {
                vp.mAllowedAppsVpn = AppSettings.getBlackList()
                vp.mAllowedAppsVpnAreDisallowed = true
            }
            vp.mAllowLocalLAN = AppSettings.isLocalNetwork()

        } catch (e: IOException) {
            e.printStackTrace()
            val bundle = Bundle()
            bundle.putString("LEVEL", "ERROR")
            bundle.putString("MESSAGE", "Vpn profile parse error")
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)
        } catch (e: de.blinkt.openvpn.core.ConfigParser.ConfigParseError) {
            e.printStackTrace()
            vp = null
            val bundle = Bundle()
            bundle.putString("LEVEL", "ERROR")
            bundle.putString("MESSAGE", "Vpn profile parse error")
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)
        }

        // vp is null when one of the parse exceptions above was thrown, or the profile failed its
        // check.
        if (vp == null) {
            disconnect()
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.Message_CouldntConnect), Toast.LENGTH_LONG).show()
            }
            return
        }

        val context = MyApplication.getInstance()

        // The profile is placed in ProfileManager.tmpprofile and written to disk before the intent
        // is sent, because the intent carries only its UUID and version.
        ProfileManager.tmpprofile = vp

        // store the profile as the temporary profile
        vp.mVersion += 1
        try {
            // MODE_PRIVATE overwrites the file on each start.
            val oos = ObjectOutputStream(context.openFileOutput("temporary-vpn-profile.vp", Context.MODE_PRIVATE))
            oos.writeObject(vp)
            oos.flush()
            oos.close()
        } catch (e: IOException) {
            VpnStatus.logException(VpnStatus.LogLevel.ERROR, "saving VPN profile", e)
            throw RuntimeException(e)
        }

        val vpnProfile = vp

        val profileUUID = vpnProfile.getUUIDString()
        // This is read after the increment above, so it matches the version written to the file.
        val profileVersion = vpnProfile.mVersion

        // start VPN service
        val myStatusReceiver = statusReceiver!!
        // Each extra key starts with the package name. The status receiver and the log directory
        // go along in the same intent.
        val prefix = context.packageName
        val startIntent = Intent(context, ExtendedOpenVPNService::class.java)
        startIntent.putExtra("$prefix.profileUUID", profileUUID)
        startIntent.putExtra("$prefix.profileVersion", profileVersion)
        startIntent.putExtra("STATUS_RECEIVER", myStatusReceiver)
        startIntent.putExtra("OPENVPN_LOG_DIR", context.filesDir.absolutePath)

        // From Android O on, starting a service while the app is in the background throws
        // IllegalStateException. In that case it retries as a foreground service and sets the
        // fromBackground flag. On older versions the exception is ignored.
        try {
            context.startService(startIntent)
        } catch (ise: IllegalStateException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startIntent.putExtra("fromBackground", true)
                context.startForegroundService(startIntent)
            }
        }
    }

    /**
     * If the stored certificate has expired, connect generates a key pair and a CSR, then posts
     * the CSR asynchronously. startVpn runs from the callback once a signed certificate arrives.
     * If the certificate is still valid, startVpn runs at once.
     */
    override fun connect(gatewayIp: String) {

        val signedCertificate: ProfileInfo? = AppSettings.getCertificate()
        // id holds the expiry in epoch millis. With no certificate it is 0, which is always
        // earlier than now, so a new certificate is requested.
        val expirationTimeEpoch = signedCertificate?.id ?: 0L

        if (expirationTimeEpoch < DateTime.now().millis) {

            // create the certificate request and its private key as PEM
            val pair = try {
                // Uses an EC key on curve secp521r1. The CSR is signed with the private key using
                // SHA256withECDSA.
                val keyPairGenerator = KeyPairGenerator.getInstance("EC")
                keyPairGenerator.initialize(ECGenParameterSpec("secp521r1"))
                val keyPair = keyPairGenerator.generateKeyPair()
                val principal = X500Principal("CN=ExampleVpn Test")
                val csr = JcaPKCS10CertificationRequestBuilder(principal, keyPair.public)
                    .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
                // Each PEM is read out of the StringWriter after flush and inside the use blocks,
                // so the text is complete before either writer is closed.
                val csrPem = StringWriter().use { swriter ->
                    PemWriter(swriter).use { pemWriter ->
                        pemWriter.writeObject(PemObject("CERTIFICATE REQUEST", csr.encoded))
                        pemWriter.flush()
                        swriter.toString()
                    }
                }
                val keyPem = StringWriter().use { swriter ->
                    PemWriter(swriter).use { pemWriter ->
                        pemWriter.writeObject(PemObject("PRIVATE KEY", keyPair.private.encoded))
                        pemWriter.flush()
                        swriter.toString()
                    }
                }
                Pair(csrPem, keyPem)
            } catch (e: IOException) {
                val message = e.localizedMessage ?: "Certificate request error"
                val bundle = Bundle()
                bundle.putString("LEVEL", "ERROR")
                bundle.putString("MESSAGE", message)
                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)
                // On an IOException both strings stay empty, and the request below is still built
                // from the first of them.
                Pair("", "")
            }

            // OkHttp runs this callback on its own thread, not the main thread. Every outcome
            // except a stored certificate ends in disconnect.
            val openVpnCsrCallback = object : Callback {

                override fun onResponse(call: Call, response: Response) {

                    // string() reads the whole body into memory, and the body can be read only
                    // once.
                    val cert : String? = response.body?.string()

                    val code = response.code

                    // Only 2xx codes count as success. For example, 204 with a body goes on to
                    // parsing, while 302 takes the error branch.
                    if (code in 200..299) {
                        // A 2xx response without a body is logged and falls through to disconnect.
                        if (cert == null) {
                            val message = "Could not get response from CSR API, Certificate empty"
                            val bundle = Bundle()
                            bundle.putString("LEVEL", "ERROR")
                            bundle.putString("MESSAGE", message)
                            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)
                        } else {
                            // parse cert
                            val expirationTime = try {
                                val pemObject = PemReader(StringReader(cert)).readPemObject()
                                val certificate = CertificateFactory().engineGenerateCertificate(ByteArrayInputStream(pemObject.content)) as X509Certificate
                                // Expiry is stored five minutes before notAfter, so connect asks
                                // for a new certificate before the real one lapses. Any parse
                                // failure assumes 12 hours, which is stored as 11h55m from now.
                                DateTime(certificate.notAfter).minusMinutes(5)
                            } catch (e: Exception) {
                                DateTime.now().plusHours(12).minusMinutes(5)
                            }
                            val certificate = ProfileInfo().apply {
                                // The id field holds the expiry in epoch millis, name holds the
                                // certificate PEM and address holds the key PEM. buildConfig and
                                // connect read these fields back.
                                id = expirationTime.millis
                                name = cert
                                address = pair.second
                            }
                            //save the certificate
                            AppSettings.certificate = certificate
                            // The certificate is kept in memory in AppSettings and as JSON in
                            // PrefsStore, so it outlives the process.
                            val signedCertificateJSON = AppSettings.gson.toJson(certificate, ProfileInfo::class.java)
                            PrefsStore.putString("OPEN_VPN_CERTIFICATE", signedCertificateJSON)

                            // start the VPN
                            startVpn(gatewayIp)
                            // Returning here skips the disconnect below, so the connection attempt
                            // goes on. Every other path in this callback clears the state.
                            return
                        }
                    } else {
                        var message = "Could not get response from CSR API, "
                        message += "Response code: $code"

                        val bundle = Bundle()
                        bundle.putString("LEVEL", "ERROR")
                        bundle.putString("MESSAGE", message)
                        FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)

                        // 400 uses the code_410 string. 410 and the 5xx codes listed use the
                        // shared message for that code, so 503 gives getErrorMessage(503). Every
                        // other code gets the generic internal-server-error text.
                        val errorMessages = SharedErrorMessages.instance!!
                        val exception = when (code) {
                            400 -> ApiException(MyApplication.getInstance().getString(R.string.code_410))
                            401, 403, 404, 409, 422 -> ApiException(MyApplication.getInstance().getString(R.string.Message_CreateUserInternalServerError))
                            410, 500, 502, 503, 504 -> ApiException(errorMessages.getErrorMessage(code), code)
                            else -> ApiException(MyApplication.getInstance().getString(R.string.Message_CreateUserInternalServerError), code)
                        }
                        // Set again here because the 400 and 4xx branches build the exception
                        // without a code.
                        exception.code = code
                        BaseViewModel.errors.postValue(exception)
                    }

                    // clear connecting state
                    disconnect()
                }
                // Called on network errors and when the 8-second call timeout expires. It posts
                // the generic error with code 0, since there is no HTTP status.
                override fun onFailure(call: Call, e: IOException) {
                    BaseViewModel.errors.postValue(ApiException(MyApplication.getInstance().getString(R.string.Message_CreateUserInternalServerError), 0))

                    val message = "Could not get response from CSR API, " + (e.localizedMessage?: "")
                    val bundle = Bundle()
                    bundle.putString("LEVEL", "ERROR")
                    bundle.putString("MESSAGE", message)
                    FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("log_event", bundle)

                    // clear connecting state
                    disconnect()
                }
            }
            // The CSR PEM is sent as the raw body, as plain text.
            val csrMediaType = "text/plain; charset=utf-8".toMediaTypeOrNull()
            val csrRequest = Request.Builder().apply {
                // The system property csr.url overrides the default endpoint.
                url(System.getProperty("csr.url", "https://css.examplevpn.example/v1/CSR"))
                post(pair.first.toRequestBody(csrMediaType))
                // Removing the header first leaves only the one added below.
                removeHeader("User-Agent")

                var version = ""
                try {
                    val pInfo: PackageInfo = MyApplication.getInstance().packageManager.getPackageInfo(MyApplication.getInstance().packageName, 0)
                    // If the package lookup fails, version stays empty, and the header ends with
                    // just the slash.
                    version = pInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                addHeader("User-Agent", "garuda/$version")
            }.build()

            // callTimeout limits the whole call, including connecting, writing and reading. When
            // it expires, onFailure runs.
            val clientOpenVPNCSR = OkHttpClient.Builder()
                .callTimeout(8, TimeUnit.SECONDS)
                .build()
            // The call is asynchronous, so connect returns at once. startVpn then runs later on the
            // callback's thread, and only on a 2xx response that has a body.
            clientOpenVPNCSR.newCall(csrRequest).enqueue(openVpnCsrCallback)
        } else {
            // The certificate is still valid, so the stored one is reused and no request is sent.
            startVpn(gatewayIp)
        }
    }

    override fun setConnectedVPN(uuid: String) {}

    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        String.format(
            MyApplication.getInstance().getString(R.string.statusline_bytecount),
            OpenVPNService.humanReadableByteCount(inBytes, false, MyApplication.getInstance().resources),
            OpenVPNService.humanReadableByteCount(diffIn / 2, true, MyApplication.getInstance().resources),
            OpenVPNService.humanReadableByteCount(outBytes, false, MyApplication.getInstance().resources),
            OpenVPNService.humanReadableByteCount(diffOut / 2, true, MyApplication.getInstance().resources)
        )
    }

    /**
     * Maps the library's level to a VpnConnectionState and notifies listener only when the state
     * changes. A repeated report of the same state is therefore ignored.
     */
    override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus) {

        val logMessage = MyApplication.getInstance().getString(localizedResId)

        // Levels not listed below fall back to DISCONNECTED.
        var newConnectionState = VpnConnectionState.DISCONNECTED
        // All three connecting levels map to CONNECTING, so moving between them does not notify
        // listener again.
        newConnectionState =
            when (level) {
                ConnectionStatus.LEVEL_CONNECTED -> VpnConnectionState.CONNECTED
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_START -> VpnConnectionState.CONNECTING
                ConnectionStatus.LEVEL_AUTH_FAILED -> VpnConnectionState.AUTH_FAILED
                else -> newConnectionState
            }
        // A null state paired with a DISCONNECTED report counts as no change, so a disconnect that
        // disconnect() already reported is not reported again. For example, null then DISCONNECTED
        // gives false, while CONNECTED then DISCONNECTED gives true.
        val connectionStateChanged = !(connectionState == null && newConnectionState == VpnConnectionState.DISCONNECTED) && newConnectionState != connectionState

        if (connectionStateChanged) {
            connectionState = newConnectionState
            when (connectionState) {
                VpnConnectionState.CONNECTED -> {
                    // Records when the session started.
                    PrefsStore.putLong("VPN_session_time", System.currentTimeMillis())
                    listener?.onConnected()
                }
                VpnConnectionState.DISCONNECTED -> {
                    // Clearing the state right after the report means a repeated DISCONNECTED
                    // gives no second onDisconnected. For example, CONNECTED then DISCONNECTED
                    // notifies once, and a further DISCONNECTED is ignored.
                    connectionState = null
                    PrefsStore.putLong("VPN_session_time", System.currentTimeMillis())
                    listener?.onDisconnected()
                }
                VpnConnectionState.CONNECTING -> {
                    listener?.onConnecting()
                }
                // The state stays AUTH_FAILED, so listener hears a repeated auth failure only
                // after another state has come in between.
                VpnConnectionState.AUTH_FAILED  -> {
                    listener?.onStatusChanged(MyApplication.getInstance().getString(R.string.Message_VPNAuthFailedError))
                }
                else -> {    }
            }
        }
    }
}
