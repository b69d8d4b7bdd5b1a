/*
 * Suspends for the given milliseconds, then asks the holder's listener, if any, to reconnect.
 */
@file:JvmName("ReconnectDelay")

package app.vpn

import kotlinx.coroutines.delay

internal suspend fun reconnectAfterDelay(owner: VpnStateHolder, delayMillis: Int) {
    delay(delayMillis.toLong())
    owner.listener?.onReconnect()
}
