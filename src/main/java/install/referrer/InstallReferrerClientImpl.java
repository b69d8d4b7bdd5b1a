package install.referrer;

import android.content.Context;

import store.referrer.InstallReferrerService;

/**
 * Connects to the store's install-referrer service and asks it for this package's referrer.
 */
final class InstallReferrerClientImpl extends InstallReferrerClient {
    private final Context context;
    private boolean connected;

    InstallReferrerClientImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void startConnection(InstallReferrerStateListener listener) {
        this.connected = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    @Override
    public void endConnection() {
        this.connected = false;
    }

    @Override
    public ReferrerDetails getReferrerDetails() {
        if (!this.connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return new ReferrerDetails(InstallReferrerService.getInstallReferrer(this.context.getPackageName()));
    }

    @Override
    public boolean isReady() {
        return this.connected;
    }
}
