/*
 * Reads app settings from the app's private shared preferences and keeps the blacklist,
 * certificate and selected server in static fields once they are loaded, so later calls skip the
 * preference read and JSON decoding. The three cached getters open the preferences file themselves
 * when PrefsStore.preferences is still null and store that handle for everyone else to reuse. The
 * other accessors go through PrefsStore's helper methods. Stored objects are kept as JSON and
 * decoded with the shared Gson instance.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.Protocol;
import app.model.ProfileInfo;
import app.model.VpnServer;
import app.prefs.PrefsStore;
import app.servers.VpnServers;

import com.android.freevpn.MyApplication;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public final class AppSettings {

    /**
     * These cached fields stay null until their getter first loads them; once a field is non-null,
     * its getter returns it as is, so assigning one directly replaces what later calls return.
     */
    public static HashSet<String> blackList;
    public static ProfileInfo certificate;
    public static VpnServer server;
    public static Gson gson;

    static {
        // Object encoder/decoder
        gson = new Gson();
    }

    private AppSettings(){}

    public static final HashSet<String> getBlackList() {
        // An empty stored set still produces a non-null cache, so the preference read happens
        // once.
        if (blackList == null) {
            HashSet<String> defaultValue = new HashSet<>();
            // Lazily open the default shared preferences
            if (PrefsStore.preferences == null) {
                Context context = MyApplication.getContext();
                PrefsStore.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = PrefsStore.preferences;
            Set<String> stringSet = prefs.getStringSet("BLACK_LIST", defaultValue);
            // The set is copied so the cached set can be changed without altering the instance
            // owned by SharedPreferences.
            blackList = new HashSet<>(stringSet);
        }

        return blackList;
    }

    public static final ProfileInfo getCertificate() {
        // While no certificate JSON is stored, the field stays null, so every call rereads
        // preferences and returns null.
        if (certificate == null) {
            if (PrefsStore.preferences == null) {
                Context context = MyApplication.getContext();
                PrefsStore.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = PrefsStore.preferences;
            String json = prefs.getString("OPEN_VPN_CERTIFICATE", null);
            if (json != null) {
                certificate = gson.fromJson(json, ProfileInfo.class);
            }
        }

        return certificate;
    }
    public static final VpnServer getServer() {
        if (server != null) {
            return server;
        } else {
            if (PrefsStore.preferences == null) {
                Context context = MyApplication.getContext();
                PrefsStore.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = PrefsStore.preferences;
            String json = prefs.getString("SERVER", null);
            if (json != null) {
                server = gson.fromJson(json, VpnServer.class);
            }

            // This is reached when no server JSON is stored: the first built-in server becomes the
            // selection and is cached like a stored one.
            if (server == null) {
                // default server
                // Throws if servers is empty.
                server = VpnServers.servers[0];
            }

            return server;
        }
    }

    public static final String getServerHost() {
        VpnServer it = getServer();
        String host;
        // An id of -1 marks the automatic choice, which resolves to a fixed relay host instead of
        // the server's own hostname. For example, id 3 with a null hostname yields an empty
        // string.
        if (it.id != -1) {
            String hostname = it.hostname;
            if (hostname == null) {
                hostname = "";
            }

            host = hostname;
        } else {
            host = "auto.relay.example";
        }

        return host;
    }

    public static final Protocol getProtocol() {
        Protocol protocol;
        // A stored value of OPEN_VPN maps to OPEN_VPN_TCP. Any other value, defaulting to
        // OPEN_VPN_UDP, must be an exact Protocol constant name or valueOf throws
        // IllegalArgumentException.
        if ("OPEN_VPN".equals(PrefsStore.getString("CONNECTION_PROTOCOL", Protocol.OPEN_VPN_UDP.name()))) {
            protocol = Protocol.OPEN_VPN_TCP;
        } else {
            String value = PrefsStore.getString("CONNECTION_PROTOCOL", Protocol.OPEN_VPN_UDP.name());
            protocol = Protocol.valueOf(value);
        }

        return protocol;
    }
    public static final Protocol getLastProtocol() {
        // Unlike getProtocol, no OPEN_VPN mapping is applied, so the stored value must exactly
        // match a constant name.
        String value = PrefsStore.getString("LAST_CONNECTION_PROTOCOL_TYPE", Protocol.OPEN_VPN_UDP.name());
        Protocol protocol = Protocol.valueOf(value);
        return protocol;
    }

    public static final boolean isHideConnectionInfo() {
        return PrefsStore.getBoolean("HIDE_CONNECTION_INFO", false);
    }

    public static final boolean isLocalNetwork() {
        return PrefsStore.getBoolean("LOCAL_NETWORK", true);
    }

    /**
     * Stores the constant's name, which getProtocol reads back through valueOf; a null value
     * throws NullPointerException.
     */
    public static final void setProtocol(Protocol value) {
        PrefsStore.putString("CONNECTION_PROTOCOL", value.name());
    }

}
