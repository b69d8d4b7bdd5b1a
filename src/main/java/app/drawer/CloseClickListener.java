package app.drawer;

import android.view.View;

import com.mikepenz.materialdrawer.Drawer;

/**
 * Header close button handler. It does nothing while the drawer or its layout is null.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final NavigationDrawer host;

    @Override
    public final void onClick(View view) {
        Drawer drawer = this.host.drawer;
        if (drawer != null) {
            // closes the slider at the gravity it was given, if the drawer has a layout
            drawer.closeDrawer();
        }
    }

    public CloseClickListener(NavigationDrawer navigationDrawer) {
        this.host = navigationDrawer;
    }
}
