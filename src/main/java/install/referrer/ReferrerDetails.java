package install.referrer;

import android.os.Bundle;

public class ReferrerDetails {
    public final Bundle bundle;

    public ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns null when the bundle has no "install_referrer" key.
     */
    public String getInstallReferrer() {
        return this.bundle.getString("install_referrer");
    }
}
