package install.referrer;

/**
 * Told how a connection to the store's referrer service went; response codes are in
 * InstallReferrerResponse.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
