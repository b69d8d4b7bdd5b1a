/*
 * Connect button that shows animated state labels. The connecting and disconnecting methods run a
 * StateTextRunnable with code 0 or 1 on the calling thread, and bindLabel hands a button and label
 * to the shared AnimationString singleton.
 */
package com.android.freevpn.views;

import android.content.Context;
import android.util.AttributeSet;

import app.ads.StateTextRunnable;
import app.prefs.AnimationString;

import java.lang.ref.SoftReference;

public final class ConnectButton extends AppButton {

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final void bindLabel(ConnectButton button, String label) {

        AnimationString animation = AnimationString.Companion.getInstance();
        // Locking the singleton makes the running check and the setup atomic, so concurrent calls
        // cannot start a second animation. While running is true, later calls are ignored, along
        // with the label they pass.
        synchronized (animation) {
            // Start the label animation only once
            if (!animation.running) {
                animation.running = true;
                animation.attached = true;
                animation.frameIndex = -1;
                // A soft reference lets the button be collected even while the animation still
                // refers to it.
                animation.viewRef = new SoftReference<>(button);
                animation.startAnimation(label);
            }
        }

    }

    /** Shows the animated connecting label. */
    public final void startConnectingAnimation() {
        new StateTextRunnable(0, this).run();
    }

    /** Shows the animated disconnecting label. */
    public final void startDisconnectingAnimation() {
        new StateTextRunnable(1, this).run();
    }

}
