/*
 * Wires three click targets to NetworkButtonListener with one tag each: the always-on row gets 0,
 * both the local-network check and its row get 1 so either one reaches the same handler, and back
 * gets 2. The check image is first drawn from AppSettings.isLocalNetwork, and all views come
 * through findViewCached.
 */
package com.android.freevpn.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.ads.BaseActivity;
import app.ads.NetworkButtonListener;
import app.settings.AppSettings;

import garuda.android.vpn.R;

import java.util.HashMap;

/**
 * Network protection: the always-on row explains and opens the system VPN settings, the local
 * network row toggles LOCAL_NETWORK. NetworkButtonListener does the work (tags 0-2).
 */
public final class NetworkProtectionActivity extends BaseActivity {
    /**
     * Raw map from boxed view id to View, created on the first lookup.
     */
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_protection);

        View alwaysOn = findViewCached(R.id.screens_always_on);
        if (alwaysOn != null) {
            alwaysOn.setOnClickListener(new NetworkButtonListener(0, this));
        }

        ImageButton localNetwork = (ImageButton) findViewCached(R.id.local_network);
        if (localNetwork != null) {
            localNetwork.setImageResource(AppSettings.isLocalNetwork() ? R.drawable.check_active : R.drawable.check_inactive);
            localNetwork.setOnClickListener(new NetworkButtonListener(1, this));
        }
        View localNetworkRow = findViewCached(R.id.screens_local_network_row);
        if (localNetworkRow != null) {
            localNetworkRow.setOnClickListener(new NetworkButtonListener(1, this));
        }

        ImageButton backButton = (ImageButton) findViewCached(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new NetworkButtonListener(2, this));
        }
    }

    // Looks up a view by id once and caches it for later calls.
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // A missing id stores null, and null is treated as a miss, so absent views are searched
        // again on every call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
