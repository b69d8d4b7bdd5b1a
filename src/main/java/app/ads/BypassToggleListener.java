/*
 * Handles taps on a bypass-or-use choice for one NavItem and keeps the choice in its selected
 * flag. Tags 0 and 1 set the flag to false or true and redraw the two buttons found in the target
 * view. Tag 2 resets the flag from the stored blacklist and dismisses the dialog.
 */
package app.ads;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import app.model.NavItem;
import app.settings.AppSettings;

import garuda.android.vpn.R;

/**
 * The target argument must be a View for tags 0 and 1 and an AlertDialog for tag 2. Other tags
 * throw a NullPointerException.
 */
public final class BypassToggleListener implements View.OnClickListener {
    public final int tag;
    public final NavItem app;
    /**
     * Stored as Object and cast only when clicked, so a target of the wrong type fails with a
     * ClassCastException at tap time, not at construction.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        int tag = this.tag;
        int imageRes;
        if (tag != 0) {
            if (tag != 1) {
                if (tag != 2) {
                    throw null;
                }

                // Restores the flag from saved settings: a subtitle found in the blacklist gives
                // false, and any other gives true. No button icons are redrawn in this branch.
                this.app.selected = !AppSettings.getBlackList().contains(this.app.subtitle);
                ((AlertDialog) this.target).dismiss();
            } else {
                // With the flag just set to true, the checks below pick check_inactive for the
                // bypass button and check_active for the use button.
                this.app.selected = true;
                View rootView = (View) this.target;
                ImageButton bypassButton = (ImageButton) rootView.findViewById(R.id.bypass_button);
                // The two buttons always show opposite icons. When selected, bypass is inactive
                // and use is active.
                if (this.app.selected) {
                    imageRes = R.drawable.check_inactive;
                } else {
                    imageRes = R.drawable.check_active;
                }

                bypassButton.setImageResource(imageRes);
                rootView = (View) this.target;
                ImageButton useButton = (ImageButton) rootView.findViewById(R.id.use_button);
                if (this.app.selected) {
                    imageRes = R.drawable.check_active;
                } else {
                    imageRes = R.drawable.check_inactive;
                }

                useButton.setImageResource(imageRes);
            }
        } else {
            // With the flag just set to false, the bypass button gets check_active and the use
            // button gets check_inactive.
            this.app.selected = false;
            View rootView = (View) this.target;
            ImageButton bypassButton = (ImageButton) rootView.findViewById(R.id.bypass_button);
            if (this.app.selected) {
                imageRes = R.drawable.check_inactive;
            } else {
                imageRes = R.drawable.check_active;
            }

            bypassButton.setImageResource(imageRes);
            rootView = (View) this.target;
            ImageButton useButton = (ImageButton) rootView.findViewById(R.id.use_button);
            if (this.app.selected) {
                imageRes = R.drawable.check_active;
            } else {
                imageRes = R.drawable.check_inactive;
            }

            useButton.setImageResource(imageRes);
        }

    }

    public BypassToggleListener(int tag, NavItem app, Object target) {
        this.tag = tag;
        this.app = app;
        this.target = target;
    }
}
