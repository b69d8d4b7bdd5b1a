/*
 * Holds a static shared instance with an active flag and a listener for disconnect requests,
 * reconnects and API errors.
 */
package app.vpn;

import app.error.ApiException;

public final class VpnStateHolder {
    public boolean active;

    public static VpnStateHolder instance;

    public VpnStateListener listener;

    public interface VpnStateListener {

        void onDisconnectRequest();

        void onReconnect();

        void onError(ApiException apiException);
    }
}
