package app.drawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import h.c.c.f;

/**
 * Header close button handler. It does nothing while the drawer or its layout is null.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final NavigationDrawer host;

    @Override
    public final void onClick(View view) {
        h.c.c.a drawer = this.host.drawer;
        if (drawer != null) {
            f builder = drawer.a;
            DrawerLayout drawerLayout = builder.h;
            if (drawerLayout != null) {
                // builder.m is the same gravity given to the slider.
                drawerLayout.c(builder.m);
            }
        }
    }

    public CloseClickListener(NavigationDrawer navigationDrawer) {
        this.host = navigationDrawer;
    }
}
