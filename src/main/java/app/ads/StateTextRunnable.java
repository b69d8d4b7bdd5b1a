/*
 * Puts a connecting or disconnecting string from the application's resources on the connect button
 * through ConnectButton.bindLabel when run.
 */
package app.ads;

import com.android.freevpn.MyApplication;
import com.android.freevpn.views.ConnectButton;

import garuda.android.vpn.R;

/**
 * Tag 0 shows the connecting label and tag 1 the disconnecting label. Other tags throw a
 * NullPointerException.
 */
public final class StateTextRunnable implements Runnable {
    public final int tag;
    public final ConnectButton button;

    @Override
    public final void run() {
        int tag = this.tag;
        // The string is looked up in run, not in the constructor, so it comes from the resources
        // in effect when the task runs.
        String label;
        if (tag != 0) {
            if (tag == 1) {
                label = MyApplication.get().getString(R.string.MainForm_ConnectionState_Disconnecting);
                ConnectButton.bindLabel(button, label);
            } else {
                throw null;
            }
        } else {
            label = MyApplication.get().getString(R.string.MainForm_ConnectionState_Connecting);
            ConnectButton.bindLabel(button, label);
        }

    }

    public StateTextRunnable(int tag, ConnectButton button) {
        this.tag = tag;
        this.button = button;
    }
}
