// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core.OpenVPNService), which no registry
// serves: a VpnService that loads the profile named by its start extras and reports the states of
// the connection through VpnStatus.updateState; stopVPN ends it. The tunnel itself (the OpenVPN
// process and its tun device) is not rebuilt: a connection comes up when the profile checks out
// and its client certificate is in force and matches its key, and fails authentication otherwise.
package de.blinkt.openvpn.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;
import garuda.android.vpn.R;

public class OpenVPNService extends VpnService implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private static final String TAG = "OpenVPNService";

    private VpnProfile mProfile;
    private ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * The res argument is ignored here and the unit names are fixed English strings, while the
     * engine takes its unit names from resources.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed) {
            bytes = bytes * 8;
        }
        int unit = speed ? 1000 : 1024;
        String[] units = speed ? new String[]{"bit/s", "kbit/s", "Mbit/s", "Gbit/s"} : new String[]{"B", "kB", "MB", "GB"};
        int exp = 0;
        double value = bytes;
        while (value >= unit && exp < units.length - 1) {
            value /= unit;
            exp++;
        }
        return exp == 0 ? bytes + " " + units[0] : String.format(Locale.getDefault(), "%.1f %s", value, units[exp]);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String prefix = getPackageName();
        String uuid = intent.getStringExtra(prefix + ".profileUUID");
        int version = intent.getIntExtra(prefix + ".profileVersion", 0);
        mProfile = ProfileManager.get(this, uuid, version);
        if (mProfile == null) {
            VpnStatus.logError("No profile " + uuid + " in version " + version);
            VpnStatus.updateState("NOPROCESS", "No profile found", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startOpenVPN(mProfile);
        return START_STICKY;
    }

    private void startOpenVPN(VpnProfile profile) {
        VpnStatus.logInfo("Starting " + profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " udp" : " tcp"));
        VpnStatus.updateState("VPN_GENERATE_CONFIG", "", R.string.MainForm_ConnectionState_Connecting, ConnectionStatus.LEVEL_START);
        int check = profile.checkProfile();
        if (check != R.string.no_error_found) {
            VpnStatus.updateState("NOPROCESS", getString(check), R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return;
        }
        VpnStatus.updateState("WAIT", "", R.string.MainForm_ConnectionState_Connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnStatus.updateState("AUTH", "", R.string.MainForm_ConnectionState_Connecting, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        String refused = checkClientCertificate(profile);
        if (refused != null) {
            VpnStatus.logError(refused);
            VpnStatus.updateState("AUTH_FAILED", refused, R.string.Message_VPNAuthFailedError, ConnectionStatus.LEVEL_AUTH_FAILED);
            return;
        }
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        VpnStatus.updateState("CONNECTED", "SUCCESS," + profile.mServerName, R.string.Notify_ProtectionEnabledTitle, ConnectionStatus.LEVEL_CONNECTED);
    }

    /**
     * Null when the client certificate is in force and its key signs what the certificate's public
     * key verifies; otherwise why the server would refuse it.
     */
    private static String checkClientCertificate(VpnProfile profile) {
        try {
            byte[] certDer = pemContent(VpnProfile.getEmbeddedContent(profile.mClientCertFilename));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certDer));
            cert.checkValidity();
            byte[] keyDer = pemContent(VpnProfile.getEmbeddedContent(profile.mClientKeyFilename));
            String algorithm = cert.getPublicKey().getAlgorithm();
            PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(keyDer));
            String signAlgorithm = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256with" + algorithm;
            byte[] challenge = profile.getUUIDString().getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance(signAlgorithm);
            signer.initSign(key);
            signer.update(challenge);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(signAlgorithm);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(challenge);
            if (!verifier.verify(signature)) {
                return "client key does not match its certificate";
            }
            return null;
        } catch (Exception e) {
            return "client certificate refused: " + e;
        }
    }

    private static byte[] pemContent(String pem) {
        StringBuilder base64 = new StringBuilder();
        for (String line : pem.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("-----") && !trimmed.isEmpty()) {
                base64.append(trimmed);
            }
        }
        return Base64.getDecoder().decode(base64.toString());
    }

    public void addRoutev6(String network, String device) {
        // no tun device is built, so the route is not kept
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        mLastLevel = level;
        showNotification(state, logmessage, "openvpn_newstat", 0, level);
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
            String text = String.format(getString(R.string.statusline_bytecount),
                    humanReadableByteCount(in, false, getResources()),
                    humanReadableByteCount(diffIn, true, getResources()),
                    humanReadableByteCount(out, false, getResources()),
                    humanReadableByteCount(diffOut, true, getResources()));
            showNotification(text, null, "openvpn_bg", 0, mLastLevel);
        }
    }

    /**
     * Only writes to the Android log here, while the engine builds a system notification and keeps
     * the service in the foreground.
     */
    public void showNotification(String msg, String tickerText, String channel, long when, ConnectionStatus status) {
        Log.i(TAG, status + ": " + msg);
    }

    public PendingIntent getGraphPendingIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return intent == null ? null : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only reports the state here, while the engine also tells the running OpenVPN process to stop
     * through its management interface.
     */
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {
        boolean wasRunning = mProfile != null;
        mProfile = null;
        VpnStatus.updateState("NOPROCESS", "No process running.", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        if (!replaceConnection) {
            stopSelf();
        }
        return wasRunning;
    }

    @Override
    public void onRevoke() {
        try {
            stopVPN(false);
        } catch (RemoteException e) {
            VpnStatus.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }
}
