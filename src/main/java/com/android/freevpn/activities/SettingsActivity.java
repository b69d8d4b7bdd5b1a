/*
 * Maps each control to one ActionClickListener tag: back 0, hide connection info 1, send logs 2,
 * protocol 3, about 4, rate 5; the listener decides what each tag does. Controls missing from the
 * layout are skipped, and views are looked up through findViewCached.
 */
package com.android.freevpn.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.ads.ActionClickListener;
import app.ads.BaseActivity;
import app.settings.AppSettings;

import com.android.freevpn.views.SettingsItem;

import garuda.android.vpn.R;

import java.util.HashMap;

/**
 * The settings screen: hide connection info, protocol, send logs, about and rate. Each row hands
 * its click to ActionClickListener with the row's tag.
 */
public final class SettingsActivity extends BaseActivity {
    /**
     * Raw map from boxed view id to View, created on the first lookup.
     */
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageButton backButton = (ImageButton) findViewCached(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new ActionClickListener(0, this));
        }

        // The check shows the stored value; the row and its check both toggle it.
        SettingsItem hideConnection = (SettingsItem) findViewCached(R.id.hideConnection);
        if (hideConnection != null) {
            hideConnection.setCheckBox(AppSettings.isHideConnectionInfo());
            hideConnection.setOnChangeListener(new ActionClickListener(1, this));
            hideConnection.setOnClickListener(new ActionClickListener(1, this));
        }

        setRowListener(R.id.screens_send_logs, 2);
        setRowListener(R.id.screens_protocol, 3);
        setRowListener(R.id.screens_about, 4);
        setRowListener(R.id.screens_rate, 5);
    }

    /**
     * Shared by the four plain rows; a row absent from the layout gets no listener.
     */
    private void setRowListener(int id, int tag) {
        View row = findViewCached(id);
        if (row != null) {
            row.setOnClickListener(new ActionClickListener(tag, this));
        }
    }

    // Looks up a view by id once and caches it for later calls.
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // null counts as a miss, so ids absent from the layout are searched again on each call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
