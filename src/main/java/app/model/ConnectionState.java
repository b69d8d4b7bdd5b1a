/*
 * Four connection phases: two in progress and the two settled ends.
 */
package app.model;

public enum ConnectionState {
   CONNECTING,
   CONNECTED,
   DISCONNECTING,
   DISCONNECTED;
}
