// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core.ProfileManager), which no registry
// serves: keeps the temporary profile (the one the app parsed last) in memory, and finds a
// profile by UUID in memory or, after a restart, in the app's "temporary-vpn-profile.vp" file.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;

import de.blinkt.openvpn.VpnProfile;

/**
 * Only the temporary profile is searched, in memory and then in its file; the real ProfileManager
 * also looks up the saved profiles it keeps.
 */
public class ProfileManager {
    public static final String TEMPORARY_PROFILE_FILENAME = "temporary-vpn-profile";

    public static VpnProfile tmpprofile = null;

    /**
     * The profile with this UUID in at least this version, or null when there is none.
     */
    public static VpnProfile get(Context context, String profileUUID, int version) {
        if (profileUUID == null) {
            return null;
        }
        VpnProfile profile = tmpprofile;
        if (profile == null || !profileUUID.equals(profile.getUUIDString())) {
            profile = loadTemporaryProfile(context);
            if (profile == null || !profileUUID.equals(profile.getUUIDString())) {
                return null;
            }
            tmpprofile = profile;
        }
        return profile.mVersion >= version ? profile : null;
    }

    private static VpnProfile loadTemporaryProfile(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(TEMPORARY_PROFILE_FILENAME + ".vp"))) {
            return (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            VpnStatus.logException(VpnStatus.LogLevel.ERROR, "loading the temporary profile", e);
            return null;
        }
    }
}
