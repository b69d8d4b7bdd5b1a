/*
 * ModeAdapter shows the protocols and calls onModeSelected on a pick; that method stores the pick,
 * redraws the list so the highlight moves, and then either opens the reconnect notice or finishes.
 * When the notice shows, closing the screen is left to ReconnectDismissListener, which also gets
 * the don't-show-again check box.
 */
package com.android.freevpn.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.BaseActivity;
import app.ads.CloseDialogListener;
import app.drawer.DividerDecoration;
import app.model.Protocol;
import app.perapp.adapters.ModeAdapter;
import app.prefs.PrefsStore;
import app.settings.AppSettings;
import app.vpn.ReconnectDismissListener;

import com.android.freevpn.MyApplication;

import garuda.android.vpn.R;

/**
 * Lists the protocols; the current one is highlighted. A pick is stored. While connected a changed
 * protocol first says that it needs a reconnect (unless the user turned that message off), and
 * the screen closes when that message goes away; otherwise it closes at once.
 */
public final class ProtocolListActivity extends BaseActivity implements ModeAdapter.ModeClickListener {
    public ModeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_list);

        View backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerDecoration(this));
        adapter = new ModeAdapter(this, this);
        list.setAdapter(adapter);
    }

    @Override
    public void onModeSelected(Protocol protocol) {
        // Must be computed before setProtocol; afterwards the two would always be equal.
        boolean changed = protocol != AppSettings.getProtocol();
        AppSettings.setProtocol(protocol);
        // Redraws every row so the highlight follows the stored protocol.
        adapter.notifyDataSetChanged();

        // All three must hold: a real change, a live connection, and the notice not turned off;
        // the preference counts as on when it was never written.
        if (changed && MyApplication.vpnConnected && PrefsStore.getBoolean("show reconnect msg", true)) {
            View view = getLayoutInflater().inflate(R.layout.screens_reconnect_dialog, null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.screens_dont_show_again);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.Settings_ChangeRequiresReconnect));
            builder.setView(view);
            // OK only closes the dialog; the dismiss listener below handles the rest.
            builder.setPositiveButton(getString(R.string.Common_OK), CloseDialogListener.INSTANCE);
            AlertDialog dialog = builder.create();
            // Dismissal covers OK, back and tapping outside, so every way out of the notice goes
            // through this listener.
            dialog.setOnDismissListener(new ReconnectDismissListener(checkBox, this));
            dialog.show();
        } else {
            // Picking the current protocol, or any pick while disconnected, closes the screen at
            // once.
            finish();
        }
    }
}
