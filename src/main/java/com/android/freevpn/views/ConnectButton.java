package com.android.freevpn.views;

import android.content.Context;
import android.util.AttributeSet;

import app.prefs.AnimationString;

import java.lang.ref.SoftReference;

public final class ConnectButton extends AppButton {

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the shared label animation for this button; calls made while it is running are
     * ignored.
     */
    public static final void bindLabel(ConnectButton button, String label) {

        AnimationString animation = AnimationString.Companion.getInstance();
        // Locks the singleton so two callers cannot both see running as false.
        synchronized (animation) {
            // Start the label animation only once
            if (!animation.running) {
                animation.running = true;
                animation.forward = true;
                animation.step = -1;
                // A soft reference lets the button be collected while the animation still holds
                // it.
                animation.buttonRef = new SoftReference<>(button);
                animation.start(label);
            }
        }

    }

}
