package install.referrer;

/**
 * Response codes handed to InstallReferrerStateListener.onInstallReferrerSetupFinished.
 */
public final class InstallReferrerResponse {
    public static final int OK = 0;

    private InstallReferrerResponse() {}
}
