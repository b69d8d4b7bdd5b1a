// Stand-in for the OpenVPN engine (de.blinkt.openvpn.VpnProfile), which no registry serves: the
// profile a parsed configuration becomes, with the fields the app and the other stand-ins use.
// Inline blocks are kept as "[[INLINE]]" followed by the block's text.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

import garuda.android.vpn.R;

public class VpnProfile implements Serializable, Cloneable {
    private static final long serialVersionUID = 7085688938959334563L;

    public static final String INLINE_TAG = "[[INLINE]]";

    public UUID mUuid;
    public int mVersion = 0;

    public String mServerName = "openvpn.example.com";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;

    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;

    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public boolean mAllowLocalLAN;

    public VpnProfile() {
        mUuid = UUID.randomUUID();
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * R.string.no_error_found when the profile can be started; otherwise the message for the first
     * missing piece (a server, the CA, the client certificate and key).
     */
    public int checkProfile() {
        // Here only the server, the port and the three inline blocks are checked, and every
        // failure gives the same Message_CouldntConnect id, while the engine returns a distinct
        // message for each problem.
        if (mServerName == null || mServerName.isEmpty() || mServerPort == null || mServerPort.isEmpty()) {
            return R.string.Message_CouldntConnect;
        }
        if (isEmptyInline(mCaFilename) || isEmptyInline(mClientCertFilename) || isEmptyInline(mClientKeyFilename)) {
            return R.string.Message_CouldntConnect;
        }
        return R.string.no_error_found;
    }

    public static boolean isEmbedded(String data) {
        return data != null && data.startsWith(INLINE_TAG);
    }

    public static String getEmbeddedContent(String data) {
        return isEmbedded(data) ? data.substring(INLINE_TAG.length()) : data;
    }

    private static boolean isEmptyInline(String data) {
        return data == null || getEmbeddedContent(data).trim().isEmpty();
    }
}
