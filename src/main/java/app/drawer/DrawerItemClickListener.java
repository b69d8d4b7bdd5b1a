/*
 * Routes clicks on drawer rows to actions. It finds the clicked item in the host's Drawer, reads
 * the Integer tag that NavigationDrawer stored on it, and compares that tag with MenuOption ids. A
 * match starts the share chooser, the settings, per-app or network protection screen, a web view
 * showing the bundled FAQ, or the app's store page. Each action needs the host's Activity and is
 * skipped when it is null.
 */
package app.drawer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import app.model.MenuOption;

import com.android.freevpn.activities.ConnectionPerAppActivity;
import com.android.freevpn.activities.NetworkProtectionActivity;
import com.android.freevpn.activities.SettingsActivity;
import com.android.freevpn.activities.WebViewActivity;

import garuda.android.vpn.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * Handles drawer row clicks by the Integer that the clicked item's getTag() returns. Every branch
 * returns true, so a click is always reported as handled.
 */
public final class DrawerItemClickListener implements Drawer.OnDrawerItemClickListener {
    /**
     * The drawer and activity are read from here on every click rather than captured once.
     */
    public final NavigationDrawer host;

    @Override
    public final boolean onItemClick(View view, int position, IDrawerItem item) {
        Integer number;
        Intent intent;
        NavigationDrawer navigationDrawer = this.host;
        Drawer drawer = navigationDrawer.drawer;
        List<IDrawerItem> drawerItems;
        IDrawerItem clickedItem;
        Object obj;
        // position counts the header, so the item list is shifted by one
        if (drawer != null && (drawerItems = drawer.getDrawerItems()) != null
                && (clickedItem = drawerItems.get(position - 1)) != null) {
            obj = clickedItem.getTag();
        } else {
            obj = null;
        }
        // Any tag that is not an Integer, including a missing one, becomes null. Tags hold the
        // values() index set by NavigationDrawer, so a branch matches only if that option's id
        // equals its index. Clicking the spacer gives position 1, then item 0, which has no tag,
        // so number is null and the chain reaches the final no-op return.
        number = (Integer) (!(obj instanceof Integer) ? null : obj);
        // The review option is the only case that skips this whole block and goes on to the store
        // code after it.
        if (number == null || number.intValue() != MenuOption.REVIEW_US.id) {
            if (number != null && number.intValue() == MenuOption.TELL_FRIEND.id) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                Activity activity = this.host.activity;
                intent.putExtra(Intent.EXTRA_TEXT, activity != null ? activity.getString(R.string.Message_ShareContent, new Object[]{"https://app.example/share"}) : null);
                intent.setType("text/plain");
                // The share text is the formatted Message_ShareContent string, and the chooser
                // gets no title. With no activity the extra is null and nothing starts.
                intent = Intent.createChooser(intent, null);
                if (activity != null) {
                    activity.startActivity(intent);
                }
                return true;
            } else if (number != null && number.intValue() == MenuOption.SETTINGS.id) {
                if (this.host.activity == null) {
                    return true;
                }
                intent = new Intent(this.host.activity, SettingsActivity.class);
                this.host.activity.startActivity(intent);
                return true;
            } else if (number != null && number.intValue() == MenuOption.SPLIT_TUNNEL.id) {
                if (this.host.activity == null) {
                    return true;
                }
                intent = new Intent(this.host.activity, ConnectionPerAppActivity.class);
                this.host.activity.startActivity(intent);
                return true;
            } else if (number != null && number.intValue() == MenuOption.KILL_SWITCH.id) {
                if (this.host.activity == null) {
                    return true;
                }
                intent = new Intent(this.host.activity, NetworkProtectionActivity.class);
                this.host.activity.startActivity(intent);
                return true;
            } else if (number == null || number.intValue() != MenuOption.FAQ.id) {
                return true;
            } else {
                intent = new Intent(this.host.activity, WebViewActivity.class);
                Activity activity = this.host.activity;
                BufferedReader bufferedReader;
                if (activity != null) {
                    Resources resources = activity.getResources();
                    InputStream inputStream = resources != null ? resources.openRawResource(R.raw.faq) : null;
                    if (inputStream != null) {
                        Charset charset = Charsets.UTF_8;
                        // The FAQ raw resource is decoded as UTF-8 through an 8192-char buffer.
                        // With no activity or no stream, the reader stays null and html becomes
                        // null.
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                    } else {
                        bufferedReader = null;
                    }
                } else {
                    bufferedReader = null;
                }
                // read the bundled FAQ page, closing the reader afterwards
                String html;
                try {
                    html = bufferedReader != null ? TextStreamsKt.readText(bufferedReader) : null;
                } catch (Throwable e) {
                    // The error is rethrown after closeFinally, so a failed read ends the click without
                    // opening the page or returning true.
                    CloseableKt.closeFinally(bufferedReader, e);
                    throw e;
                }
                CloseableKt.closeFinally(bufferedReader, null);
                // The web view screen receives the page source in the "html" extra and the heading
                // in "title", which falls back to an empty string.
                intent.putExtra("html", html);
                String title;
                if (activity == null || (title = activity.getString(R.string.SettingsPage_FAQ)) == null) {
                    title = "";
                }
                intent.putExtra("title", title);
                if (activity == null) {
                    return true;
                }
                activity.startActivity(intent);
                return true;
            }
        }
        try {
            Activity activity = this.host.activity;
            if (activity != null) {
                // startActivity throws when no app handles this URI, and any Exception here leads
                // to the catch below.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=garuda.android.vpn")));
            }
            return true;
        } catch (Exception e) {
            // no store app available, fall back to the web page
            Activity activity = this.host.activity;
            if (activity == null) {
                return true;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=garuda.android.vpn")));
            return true;
        }
    }

    public DrawerItemClickListener(NavigationDrawer navigationDrawer) {
        this.host = navigationDrawer;
    }
}
