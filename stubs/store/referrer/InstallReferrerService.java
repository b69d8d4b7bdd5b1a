// Stand-in for the app store's install-referrer service, which tells an installed app the
// referrer its install came with. No store runs here: it answers with no referrer, unless a
// test has set one with setInstallReferrer.
package store.referrer;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class InstallReferrerService {
    private static final Map<String, String> referrers = new HashMap<>();

    private InstallReferrerService() {}

    /** For tests: the referrer the store holds for the install of packageName (null: none). */
    public static synchronized void setInstallReferrer(String packageName, String referrer) {
        if (referrer == null) {
            referrers.remove(packageName);
        } else {
            referrers.put(packageName, referrer);
        }
    }

    /** The store's answer: a bundle with "install_referrer" when the install came with one. */
    public static synchronized Bundle getInstallReferrer(String packageName) {
        Bundle bundle = new Bundle();
        String referrer = referrers.get(packageName);
        if (referrer != null) {
            bundle.putString("install_referrer", referrer);
        }
        return bundle;
    }
}
