/*
 * allApps holds every loaded app, and filter rebuilds filteredApps from it, sorts the result and
 * hands the adapter a fresh copy. A row tap arrives in onAppSelected, which builds the choice
 * dialog and wires its buttons to listeners that get the NavItem, the dialog view or the dialog
 * itself. updateBlackListSelection is static and takes the activity as a parameter; it changes the
 * NavItem flags and tags and writes the bypass set to preferences synchronously.
 */
package com.android.freevpn.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.ApplyToAllClickListener;
import app.ads.BaseActivity;
import app.ads.BypassToggleListener;
import app.ads.LoadAppsCoroutine;
import app.ads.ProfileDismissListener;
import app.drawer.DividerDecoration;
import app.model.NavItem;
import app.perapp.adapters.AppListAdapter;
import app.prefs.PrefsStore;
import app.settings.AppSettings;

import com.android.freevpn.views.CustomSearchView;

import garuda.android.vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Per-app VPN use. The installed apps load in the background (LoadAppsCoroutine) while a progress
 * view shows; each row says whether the app uses or bypasses the VPN. Tapping a row opens a dialog
 * to choose, for that app or for all apps; the choice is stored as the blacklist of package names
 * that bypass the VPN. The search field filters the list by app name.
 */
public final class ConnectionPerAppActivity extends BaseActivity implements AppListAdapter.AppClickListener {
    /**
     * Every loaded app; filter only reads it, so it keeps all apps whatever the query.
     */
    public ArrayList<NavItem> allApps = new ArrayList<>();
    /**
     * The visible subset in display order, cleared and refilled on each filter call.
     */
    public ArrayList<NavItem> filteredApps = new ArrayList<>();
    public AppListAdapter adapter;
    /**
     * The last normalized query, trimmed and lower-cased; empty means no filter.
     */
    public String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_per_app);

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
        adapter = new AppListAdapter(this, this);
        list.setAdapter(adapter);

        CustomSearchView searchView = (CustomSearchView) findViewById(R.id.screens_search);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String text) {
                    filter(text);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    filter(text);
                    return true;
                }
            });
        }

        // The scan runs off the main thread; LoadAppsCoroutine publishes on the main thread.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> new LoadAppsCoroutine(this).invoke(continuation));
    }

    /** Shows the apps whose name contains the text, ignoring case. */
    public void filter(String text) {
        // Example: "  Chr " becomes "chr", which matches "Chrome" below; null becomes "" and shows
        // every app.
        query = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        filteredApps.clear();
        for (NavItem app : allApps) {
            // An app without a title matches only the empty query.
            if (query.isEmpty() || (app.title != null && app.title.toLowerCase(Locale.getDefault()).contains(query))) {
                filteredApps.add(app);
            }
        }
        sortApps();
        if (adapter != null) {
            // A fresh copy is passed, so clearing filteredApps on the next call cannot change the
            // list given here.
            adapter.setApps(new ArrayList<>(filteredApps));
        }
    }

    /** Apps that bypass the VPN first, then by name. */
    public void sortApps() {
        Collections.sort(filteredApps, new Comparator<NavItem>() {
            @Override
            public int compare(NavItem a, NavItem b) {
                // selected means the app uses the VPN (updateBlackListSelection removes it from
                // the bypass set), so unselected apps sort first: a bypassing "Zoom" comes before
                // a using "Alpha".
                if (a.selected != b.selected) {
                    return a.selected ? 1 : -1;
                }
                // Null titles compare as empty and so lead their group; the name order ignores
                // case.
                String titleA = a.title == null ? "" : a.title;
                String titleB = b.title == null ? "" : b.title;
                return titleA.compareToIgnoreCase(titleB);
            }
        });
    }

    @Override
    public void onAppSelected(NavItem app) {
        // Inflated without a parent because the dialog hosts it; the use and bypass check images
        // start as opposites, matching selected.
        View view = getLayoutInflater().inflate(R.layout.screens_app_dialog, null);
        ((ImageView) view.findViewById(R.id.image_view)).setImageDrawable(app.icon);
        ((TextView) view.findViewById(R.id.display_name)).setText(app.title);
        ((ImageButton) view.findViewById(R.id.use_button)).setImageResource(app.selected ? R.drawable.check_active : R.drawable.check_inactive);
        ((ImageButton) view.findViewById(R.id.bypass_button)).setImageResource(app.selected ? R.drawable.check_inactive : R.drawable.check_active);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Created before the listeners are attached because the OK and cancel listeners need this
        // dialog instance.
        AlertDialog dialog = builder.create();

        // The same listener class serves both choice buttons, told apart by tags 1 and 0 and given
        // the dialog view; tag 2 on cancel gets the dialog instead.
        view.findViewById(R.id.use_button).setOnClickListener(new BypassToggleListener(1, app, view));
        view.findViewById(R.id.bypass_button).setOnClickListener(new BypassToggleListener(0, app, view));
        view.findViewById(R.id.okButton).setOnClickListener(new ApplyToAllClickListener(this, dialog, app, view));
        view.findViewById(R.id.cancelButton).setOnClickListener(new BypassToggleListener(2, app, dialog));
        // Closing the dialog any other way drops the unsaved choice.
        dialog.setOnDismissListener(new ProfileDismissListener(app));
        dialog.show();
    }

    /**
     * Gives the profile's choice (use or bypass the VPN) and its tag text to the profile, or to
     * every app in apps when applyToAll, and stores the package names that bypass the VPN under
     * BLACK_LIST (the set AppSettings keeps is updated in place).
     */
    public static void updateBlackListSelection(ConnectionPerAppActivity activity, NavItem profile, List<NavItem> apps, boolean applyToAll) {
        // The choice is read from profile.selected, so the dialog's buttons must have set it
        // before this runs.
        boolean use = profile.selected;
        String tag = activity.getString(use ? R.string.ConnectionPerApp_UseVPN_Title : R.string.ConnectionPerApp_BypassVPN_Title);
        HashSet<String> blackList = AppSettings.getBlackList();
        for (NavItem app : apps) {
            // Matched by identity, so the profile counts only if this exact NavItem is in apps.
            if (applyToAll || app == profile) {
                app.selected = use;
                app.tag = tag;
                if (use) {
                    // subtitle holds the package name kept in the bypass set; add and remove
                    // change nothing when it is already in or out.
                    blackList.remove(app.subtitle);
                } else {
                    blackList.add(app.subtitle);
                }
            }
        }
        // The profile is handled again after the loop so it is updated even when it is not in
        // apps; if it was, repeating the same add or remove changes nothing.
        profile.tag = tag;
        if (use) {
            blackList.remove(profile.subtitle);
        } else {
            blackList.add(profile.subtitle);
        }

        // The store must be initialized before preferences is read.
        PrefsStore.ensureInit();
        // A copy is stored so later in-place changes to the AppSettings set stay apart from what
        // the editor holds; commit writes on the calling thread and its result is ignored.
        PrefsStore.preferences.edit().putStringSet("BLACK_LIST", new HashSet<>(blackList)).commit();
    }
}
