/*
 * When the dialog is dismissed, it stores the user's opt-out from the reconnect message if the
 * checkbox is ticked, then finishes the activity, whatever caused the dismissal.
 */
package app.vpn;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.prefs.PrefsStore;

public final class ReconnectDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CheckBox checkBox = this.checkBox;
        if (checkBox.isChecked()) {
            // False is written only when the box is ticked, so an unticked box leaves any stored
            // value as it was.
            PrefsStore.putBoolean("show reconnect msg", false);
        }
        activity.finish();
    }

    public ReconnectDismissListener(AppCompatCheckBox appCompatCheckBox, Activity activity) {
        checkBox = appCompatCheckBox;
        this.activity = activity;
    }

    public final AppCompatCheckBox checkBox;
    public final Activity activity;
}
