/*
 * Lists the five states a VPN connection can report, including authentication failure.
 */
package app.vpn;

public enum VpnConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    AUTH_FAILED
}
