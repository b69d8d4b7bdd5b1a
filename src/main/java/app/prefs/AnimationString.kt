/*
 * Animates a trailing-dots suffix on a button's label through one shared instance: startAnimation
 * relaunches itself on the main thread about every 300 ms, each pass writing the text plus the
 * next frame, and stopAnimation clears the flags and the view reference so the next pass cancels
 * the loop.
 */
package app.prefs

import androidx.appcompat.widget.AppCompatButton
import java.lang.ref.SoftReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AnimationString private constructor() {
    val frames = arrayOf(".   ", "..  ", "... ")
    @JvmField
    var frameIndex = 0
    @JvmField
    var attached = false
    @JvmField
    var running = false
    @JvmField
    var viewRef: SoftReference<AppCompatButton>? = null

    fun startAnimation(text: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val startTime = System.currentTimeMillis()
            val view: AppCompatButton? = viewRef?.get()

            // Cancelling does not leave this block; the later delay throws in the cancelled
            // coroutine, so this pass may still set text once but never recurses.
            if (!attached || view == null) {
                running = false
                cancel()
            }

            if (view != null) {
                val builder = StringBuilder(text)
                // Pre-incrementing means index 0 shows "..  " first, and index 2 wraps back to 0.
                if (++frameIndex >= frames.size) {
                    frameIndex = 0
                }
                view.setText(builder.append(frames[frameIndex]).toString())
            }

            // Subtracting this pass's own time keeps frames about 300 ms apart, so a 20 ms pass
            // waits 280 ms, and the wait is never negative.
            delay(max(0L, 300 - (System.currentTimeMillis() - startTime)))
            startAnimation(text)
        }
    }

    @Synchronized
    fun stopAnimation() {
        attached = false
        viewRef?.clear()
        viewRef = null
        running = false
    }

    companion object {
        private var instance: AnimationString? = null

        @Synchronized
        fun getInstance(): AnimationString {
            if (instance == null) {
                instance = AnimationString()
            }

            return instance!!
        }
    }
}
