// Stand-in for the app store's install-referrer service, which tells an installed app the
// referrer its install came with. The install-referrer library binds to it by its component
// (COMPONENT) in the store's package; no store runs here, so only a host that registers this
// binder there has one. It answers with no referrer, unless a test has set one with
// setInstallReferrer.
package store.referrer;

import android.content.ComponentName;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.HashMap;
import java.util.Map;

public final class InstallReferrerService extends IGetInstallReferrerService.Stub {
    /** The store's service the library binds to, and the action it binds with. */
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private static final Map<String, String> referrers = new HashMap<>();

    /** For tests: the referrer the store holds for the install of packageName (null: none). */
    public static synchronized void setInstallReferrer(String packageName, String referrer) {
        if (referrer == null) {
            referrers.remove(packageName);
        } else {
            referrers.put(packageName, referrer);
        }
    }

    /**
     * The store's answer to the request bundle's "package_name": a bundle with "install_referrer"
     * when that install came with one.
     */
    @Override
    public Bundle a(Bundle request) {
        synchronized (InstallReferrerService.class) {
            // Only the referrer is put in; the store's answer also carries click and install-begin
            // timestamps.
            Bundle bundle = new Bundle();
            String referrer = referrers.get(request.getString("package_name"));
            if (referrer != null) {
                bundle.putString("install_referrer", referrer);
            }
            return bundle;
        }
    }
}
