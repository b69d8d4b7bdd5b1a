/*
 * Shows a live connection-duration line. Each runTimer call formats the time since startTime, sets
 * it as the view's text, waits one second and calls runTimer again, so a chain of main-thread
 * coroutines keeps the display current. The chain goes on only while ticking is true. resetState
 * clears that flag, and the next tick then stops.
 */
package com.android.freevpn.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import garuda.android.vpn.R
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The timer TextView is intended to display the total connection time.
 * TextView is updated on every second.
 */
class TimerTextView(context: Context, attrs: AttributeSet) :
    AppTextView(context, attrs) {

    var statusText = ""

    /**
     * Wall-clock start time in milliseconds, which each tick compares with
     * System.currentTimeMillis().
     */
    var startTime: Long = 0

    var running = false

    var ticking = false

    companion object {

        const val DEFAULT_VALUE = 0
    }


    /** Runs the local counter that updates the TextView every second */
    @SuppressLint("ResourceType")
    fun runTimer() {

        GlobalScope.launch(Dispatchers.Main) {
            val timerView: TimerTextView = this@TimerTextView
            // Once ticking is false the coroutine is cancelled, so delay(1000) below ends it and
            // no next tick is scheduled.
            if (!timerView.ticking) {
                timerView.running = false
                cancel()
            }

            // Each unit is taken from what the larger units leave. For example, 90061000 ms gives
            // 1 day, 1 hour, 1 minute and 1 second, shown as 01:01:01:01. The day field appears
            // only when it is non-zero, so 3661000 ms shows 01:01:01.
            val elapsedTime = System.currentTimeMillis() - timerView.startTime
            var todisplay =
                timerView.context.getString(
                    R.string.ConnectionStatus,
                    timerView.statusText
                ) + timerView.context.getString(R.string.StateView_Duration) + ": "
            val days = TimeUnit.MILLISECONDS.toDays(elapsedTime)
            val hours =
                TimeUnit.MILLISECONDS.toHours(elapsedTime - TimeUnit.DAYS.toMillis(days))
            val minutes = TimeUnit.MILLISECONDS.toMinutes(
                elapsedTime - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours)
            )
            val seconds = TimeUnit.MILLISECONDS.toSeconds(
                elapsedTime - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(
                    minutes
                )
            )

            todisplay += (if (days == 0L) "" else String.format(
                Locale.getDefault(),
                "%02d:",
                days
            )) + String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)

            // The text is parsed as HTML so that markup in the joined strings is rendered. The
            // overload that takes a flag exists only from Android N.
            val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(todisplay, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(todisplay)
            }
            timerView.text = result
            delay(1000)

            // Repeat every second
            timerView.runTimer()
        }

    }

    fun resetState() {
        ticking = false
        running = false
    }

}
