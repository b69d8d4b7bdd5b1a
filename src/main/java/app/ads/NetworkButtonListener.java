/*
 * Handles clicks on the network protection screen by tag: 0 shows an always-on explanation dialog
 * whose positive button goes to the VPN settings listener and whose negative button closes it, 1
 * flips the local-network setting and 2 finishes the activity.
 */
package app.ads;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import app.prefs.PrefsStore;
import app.settings.AppSettings;

import com.android.freevpn.activities.NetworkProtectionActivity;

import garuda.android.vpn.R;

public final class NetworkButtonListener implements View.OnClickListener {
    public final int tag;
    public final NetworkProtectionActivity activity;

    @Override
    public final void onClick(View view) {
        int tag = this.tag;
        if (tag != 0) {
            if (tag == 1) {
                // The old value is read once and drives both the icon and the stored value:
                // enabled shows the inactive check and stores false, disabled shows the active
                // check and stores true.
                boolean localNetworkEnabled = AppSettings.isLocalNetwork();
                // The button may be absent from the cache; then only the preference changes.
                ImageButton localNetwork = (ImageButton) activity.findViewCached(R.id.local_network);
                if (localNetworkEnabled) {
                    if (localNetwork != null) {
                        localNetwork.setImageResource(R.drawable.check_inactive);
                    }
                } else if (localNetwork != null) {
                    localNetwork.setImageResource(R.drawable.check_active);
                }

                PrefsStore.putBoolean("LOCAL_NETWORK", !localNetworkEnabled);
            } else if (tag == 2) {
                this.activity.finish();
            } else {
                throw null;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.AutoConnect_AlwaysOn));
            builder.setMessage(activity.getString(R.string.AutoConnect_AlwaysOnDescription));
            builder.setPositiveButton(activity.getString(R.string.Common_Settings), new VpnSettingsClickListener(activity));
            // The cancel button reuses the shared CloseDialogListener instance instead of building
            // a listener per click.
            builder.setNegativeButton(activity.getString(R.string.Common_Cancel), CloseDialogListener.INSTANCE);
            builder.show();
        }
    }

    public NetworkButtonListener(int tag, NetworkProtectionActivity activity) {
        this.tag = tag;
        this.activity = activity;
    }
}
