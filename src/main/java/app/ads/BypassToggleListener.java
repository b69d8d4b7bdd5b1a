package app.ads;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import app.model.NavItem;
import app.settings.AppSettings;

import garuda.android.vpn.R;

/**
 * The view argument must be a View for tags 0 and 1 and an n.b.c.g for tag 2. Other tags throw a
 * NullPointerException.
 */
public final class BypassToggleListener implements View.OnClickListener {
    public final int tag;
    public final Object it;
    public final Object view;

    @Override
    public final void onClick(View view) {
        int tag = this.tag;
        int imageRes;
        if (tag != 0) {
            if (tag != 1) {
                if (tag != 2) {
                    throw null;
                }

                ((NavItem) this.it).selected = !AppSettings.getBlackList().contains(((NavItem) this.it).subtitle);
                ((AlertDialog) this.view).dismiss();
            } else {
                ((NavItem) this.it).selected = true;
                View rootView = (View) this.view;
                ImageButton bypassButton = (ImageButton) rootView.findViewById(R.id.bypass_button);
                // The two buttons always show opposite icons. When selected, bypass is inactive
                // and use is active.
                if (((NavItem) this.it).selected) {
                    imageRes = R.drawable.check_inactive;
                } else {
                    imageRes = R.drawable.check_active;
                }

                bypassButton.setImageResource(imageRes);
                rootView = (View) this.view;
                ImageButton useButton = (ImageButton) rootView.findViewById(R.id.use_button);
                if (((NavItem) this.it).selected) {
                    imageRes = R.drawable.check_active;
                } else {
                    imageRes = R.drawable.check_inactive;
                }

                useButton.setImageResource(imageRes);
            }
        } else {
            ((NavItem) this.it).selected = false;
            View rootView = (View) this.view;
            ImageButton bypassButton = (ImageButton) rootView.findViewById(R.id.bypass_button);
            if (((NavItem) this.it).selected) {
                imageRes = R.drawable.check_inactive;
            } else {
                imageRes = R.drawable.check_active;
            }

            bypassButton.setImageResource(imageRes);
            rootView = (View) this.view;
            ImageButton useButton = (ImageButton) rootView.findViewById(R.id.use_button);
            if (((NavItem) this.it).selected) {
                imageRes = R.drawable.check_active;
            } else {
                imageRes = R.drawable.check_inactive;
            }

            useButton.setImageResource(imageRes);
        }

    }

    public BypassToggleListener(int tag, Object it, Object view) {
        this.tag = tag;
        this.it = it;
        this.view = view;
    }
}
