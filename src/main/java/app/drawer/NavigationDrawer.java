/*
 * Builds and owns the side drawer for an Activity. The constructor creates a Drawer with a header
 * and fills it with a spacer row and one DrawerItem per menu option. It then attaches
 * DrawerItemClickListener for the rows and CloseClickListener for the header's close button, and
 * both listeners read the drawer and activity back from this object.
 */
package app.drawer;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.DimenHolder;

import garuda.android.vpn.R;

import app.model.MenuOption;

public final class NavigationDrawer {
    public final Activity activity;
    public Drawer drawer;

    public NavigationDrawer(Activity activity) {
        this.activity = activity;
        // The drawer slides in from the end edge, 220 dp wide on a white background, below a 60 dp
        // header. That header is why DrawerItemClickListener subtracts one from the clicked
        // position.
        this.drawer = new DrawerBuilder().withActivity(activity).withDrawerLayout(R.layout.material_drawer_fits_not)
                .withHeader(R.layout.drawer_header).withHeaderHeight(DimenHolder.fromDp(60))
                .withTranslucentStatusBar(false).withDisplayBelowStatusBar(false)
                .withDrawerGravity(Gravity.END).withDrawerWidthDp(220)
                .withSliderBackgroundColorRes(android.R.color.white).build();
        this.drawer.removeAllItems();
        Drawer spacerDrawer = this.drawer;
        if (spacerDrawer != null) {
            // The spacer is added first with an empty title and no tag, so it is drawn at spacer
            // height and a click on it does nothing.
            DrawerItem spacer = new DrawerItem("", 0);
            spacerDrawer.addItem(spacer);
        }
        // one entry per MenuOption; the kill switch entry needs API 26
        for (int i = 0; i < MenuOption.values().length; i++) {
            if (i != MenuOption.KILL_SWITCH.id || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Drawer menuDrawer = this.drawer;
                if (menuDrawer != null) {
                    String title = activity.getString(MenuOption.values()[i].titleRes);
                    int iconRes = MenuOption.values()[i].iconRes;
                    DrawerItem menuItem = new DrawerItem(title, iconRes);
                    // The MenuOption index is stored in the tag. The kill switch index is skipped
                    // below API 26, so indices may have a gap, but each row keeps its own index.
                    menuItem.withTag(i);
                    menuDrawer.addItem(menuItem);
                }
            }
        }
        Drawer listenerDrawer = this.drawer;
        if (listenerDrawer != null) {
            DrawerItemClickListener clickListener = new DrawerItemClickListener(this);
            listenerDrawer.setOnDrawerItemClickListener(clickListener);
        }
        if (listenerDrawer != null) {
            View header = listenerDrawer.getHeader();
            if (header != null) {
                // If the header layout has no view with id closeButton, the close control is
                // simply left without a listener.
                ImageButton closeButton = (ImageButton) header.findViewById(R.id.closeButton);
                if (closeButton != null) {
                    closeButton.setOnClickListener(new CloseClickListener(this));
                }
            }
        }
    }
}
