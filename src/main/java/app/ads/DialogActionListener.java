/*
 * Handles a dialog button according to the tag: 0 dismisses the dialog and opens the store
 * listing, falling back to the web page when no app takes the market link; 1 stops the VPN when
 * connected, marks the activity to be killed on destroy, finishes it and dismisses the dialog.
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.freevpn.MyApplication;
import com.android.freevpn.services.VpnManagerService;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int tag;
    public final BaseActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        if (this.tag != 0) {
            if (tag != 1) {
                throw null;
            }
            if (MyApplication.vpnConnected) {
                VpnManagerService.stopVpn(activity);
            }

            // Set before finish, so it is already true when the activity's destroy handling runs
            // later.
            activity.killOnDestroy = true;
            activity.finish();
            dialogInterface.dismiss();
        } else {
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }

            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=garuda.android.vpn"));
                activity.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garuda.android.vpn"));
                activity.startActivity(webIntent);
            }

        }
    }

    public DialogActionListener(int tag, BaseActivity activity) {
        this.tag = tag;
        this.activity = activity;
    }
}
