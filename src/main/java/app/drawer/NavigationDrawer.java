package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialize.view.ScrimInsetsRelativeLayout;

import garuda.android.vpn.R;

import app.model.MenuOption;

import h.c.c.f;

import java.util.List;

import q.p.c.h_2;

/**
 * Builds the drawer during construction, then adds a spacer, the menu rows and the listeners. The
 * activity must not be null, because it is dereferenced immediately.
 */
public final class NavigationDrawer {
    public final Activity activity;
    public h.c.c.a drawer;

    public NavigationDrawer(Activity activity) {
        this.activity = activity;
        f builder = new f();
        h_2.c(activity);
        builder.d = (ViewGroup) activity.findViewById(android.R.id.content);
        builder.b = activity;
        builder.c = new LinearLayoutManager(1, false);
        builder.d(R.layout.material_drawer_fits_not);
        Activity activity2 = builder.b;
        if (activity2 == null) {
            throw new RuntimeException("please pass an activity first to use this call");
        }
        LayoutInflater layoutInflater = activity2.getLayoutInflater();
        TypedArray array = null;
        builder.o = layoutInflater.inflate(R.layout.drawer_header, null, false);
        builder.r = h.c.c.h.a.a(60);
        builder.f = false;
        builder.g = Boolean.FALSE;
        // 8388613 is Gravity.END, so the slider attaches to the end edge.
        builder.m = Integer.valueOf(8388613);
        Activity activity3 = builder.b;
        if (activity3 == null) {
            throw new RuntimeException("please pass an activity first to use this call");
        }
        builder.l = h.b.b.e.a.e(activity3, 220);
        builder.j = android.R.color.white;
        // builder.a is set just below, so a second build with the same builder throws.
        if (builder.a) {
            throw new RuntimeException("you must not reuse a DrawerBuilder builder");
        }
        if (builder.b == null) {
            throw new RuntimeException("please pass an activity");
        }
        builder.a = true;
        if (builder.h == null) {
            builder.d(-1);
        }
        Activity builderActivity = builder.b;
        ViewGroup contentView = (ViewGroup) builderActivity.findViewById(android.R.id.content);
        ViewGroup rootView = builder.d;
        boolean translucentStatusBar = builder.f;
        ViewGroup drawerContainer = builder.h;
        if (drawerContainer == null) {
            throw new RuntimeException("please pass a container");
        }
        // move the activity content into the drawer layout
        View childAt = rootView.getChildAt(0);
        // A view that still has a parent cannot be added elsewhere, so the content must be removed
        // before it moves into the drawer container.
        rootView.removeView(childAt);
        drawerContainer.addView(childAt, new FrameLayout.LayoutParams(-1, -1));
        rootView.addView(drawerContainer, new ViewGroup.LayoutParams(-1, -1));
        // builder.f was set to false above, so neither status-bar block runs here.
        if (translucentStatusBar) {
            builderActivity.getWindow().addFlags(Integer.MIN_VALUE);
        }
        if (translucentStatusBar) {
            h.c.d.a.d(builderActivity, 67108864, false);
            builderActivity.getWindow().setStatusBarColor(0);
        }
        builder.h.a(new h.c.c.b(builder));
        builder.i = (ScrimInsetsRelativeLayout) builder.b.getLayoutInflater().inflate(R.layout.material_drawer_slider, builder.h, false);
        builder.i.setBackgroundColor(h.c.d.a.c(builder.b, R.attr.material_drawer_background, R.color.material_drawer_background));
        DrawerLayout.d sliderParams = (DrawerLayout.d) builder.i.getLayoutParams();
        if (sliderParams != null) {
            sliderParams.a = builder.m;
            Integer gravity = builder.m;
            // 5 is Gravity.RIGHT and 8388613 is Gravity.END. Either one puts the
            // material_drawer_margin on the left side.
            if (gravity != null && (gravity.intValue() == 5 || builder.m.intValue() == 8388613)) {
                sliderParams.rightMargin = 0;
                sliderParams.setMarginEnd(0);
                sliderParams.leftMargin = builder.b.getResources().getDimensionPixelSize(R.dimen.material_drawer_margin);
                sliderParams.setMarginEnd(builder.b.getResources().getDimensionPixelSize(R.dimen.material_drawer_margin));
            }
            int drawerWidth = builder.l;
            // Only a width of -1 or less is computed here: the screen width minus the action bar
            // height, capped by material_drawer_width. For example, with a 1080 px screen and a
            // 168 px action bar, min(912, dimen).
            if (drawerWidth <= -1) {
                Context context = builder.b;
                int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                int actionBarSize;
                try {
                    // The TypedArray is recycled on both the failure path and the success path. It
                    // is null in the catch only if obtainStyledAttributes itself threw.
                    array = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
                    actionBarSize = array.getDimensionPixelSize(0, 0);
                } catch (Throwable e) {
                    if (array != null) {
                        array.recycle();
                    }
                    throw e;
                }
                array.recycle();
                // An actionBarSize attribute that resolves to 0 falls back to the default material
                // action bar height.
                drawerWidth = Math.min(widthPixels - (actionBarSize == 0
                        ? context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material)
                        : actionBarSize), context.getResources().getDimensionPixelSize(R.dimen.material_drawer_width));
            }
            sliderParams.width = drawerWidth;
            builder.i.setLayoutParams(sliderParams);
        }
        View recyclerRoot = builder.y;
        if (recyclerRoot == null) {
            recyclerRoot = LayoutInflater.from(builder.b).inflate(R.layout.material_drawer_recycler_view, builder.i, false);
            builder.y = (RecyclerView) recyclerRoot.findViewById(R.id.material_drawer_recycler_view);
            builder.y.setItemAnimator(builder.E);
            builder.y.setFadingEdgeLength(0);
            builder.y.setClipToPadding(false);
            builder.y.setLayoutManager(builder.c);
            Boolean displayBelowStatusBar = builder.g;
            // builder.g is FALSE here, so the list gets no top padding.
            int topPadding = displayBelowStatusBar != null && !displayBelowStatusBar.booleanValue() ? 0 : h.c.d.a.b(builder.b);
            int orientation = builder.b.getResources().getConfiguration().orientation;
            builder.y.setPadding(0, topPadding, 0, 0);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        layoutParams.weight = 1.0f;
        builder.i.addView(recyclerRoot, layoutParams);
        int backgroundColorRes = builder.j;
        // builder.j was set to white above, so this branch is taken. -1 in either field means no
        // background is applied.
        if (backgroundColorRes != -1) {
            builder.i.setBackgroundColor(n.h.c.a.b(builder.b, backgroundColorRes));
        } else {
            int backgroundRes = builder.k;
            if (backgroundRes != -1) {
                View slider = builder.i;
                Context sliderContext = slider.getContext();
                Drawable background = n.h.c.a.c.b(sliderContext, backgroundRes);
                slider.setBackground(background);
            }
        }
        View headerView = builder.o;
        if (headerView != null) {
            // A header needs the list to hold it. The header goes in as the first adapter item,
            // and its divider setting (TOP or NONE) follows builder.q.
            if (builder.y == null) {
                throw new RuntimeException("can't use a headerView without a recyclerView");
            }
            if (builder.q) {
                h.c.a.o.c<h.c.c.j.c.a, h.c.c.j.c.a> itemAdapter = builder.A;
                h.c.c.j.c.a[] headerItems = new h.c.c.j.c.a[1];
                h.c.c.j.b headerItem = new h.c.c.j.b();
                headerItem.f = headerView;
                headerItem.e = builder.r;
                headerItem.h_3 = builder.p;
                headerItem.g = h.c.c.j.b.b_2.TOP;
                headerItems[0] = headerItem;
                itemAdapter.h(headerItems);
            } else {
                h.c.a.o.c<h.c.c.j.c.a, h.c.c.j.c.a> itemAdapter = builder.A;
                h.c.c.j.c.a[] headerItems = new h.c.c.j.c.a[1];
                h.c.c.j.b headerItem = new h.c.c.j.b();
                headerItem.f = headerView;
                headerItem.e = builder.r;
                headerItem.h_3 = builder.p;
                headerItem.g = h.c.c.j.b.b_2.NONE;
                headerItems[0] = headerItem;
                itemAdapter.h(headerItems);
            }
            ViewGroup recycler = builder.y;
            // With a header, the top padding is cleared so the header starts at the top edge.
            recycler.setPadding(recycler.getPaddingLeft(), 0, builder.y.getPaddingRight(), builder.y.getPaddingBottom());
        }
        h.c.c.c footerClickListener = new h.c.c.c(builder);
        Context context = builder.i.getContext();
        List<h.c.c.j.c.a> footerItems = builder.F;
        // A null or empty footer list builds no footer. Disabled footer items get no click
        // listener.
        if (footerItems != null && footerItems.size() > 0) {
            LinearLayout footer = new LinearLayout(context);
            footer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            footer.setOrientation(1);
            footer.setBackgroundColor(h.c.d.a.c(context, R.attr.material_drawer_background, R.color.material_drawer_background));
            for (h.c.c.j.c.a footerItem : builder.F) {
                View itemView = footerItem.o(footer.getContext(), footer);
                itemView.setTag(footerItem);
                if (footerItem.isEnabled()) {
                    itemView.setOnClickListener(footerClickListener);
                }
                footer.addView(itemView);
                int padding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.material_drawer_vertical_padding);
                itemView.setPadding(padding, 0, padding, 0);
            }
            footer.setPadding(0, 0, 0, 0);
            builder.u = footer;
        }
        if (builder.u != null) {
            RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(-1, -2);
            // 12 is ALIGN_PARENT_BOTTOM and 2 is ABOVE. The footer id set here is the anchor for
            // the list's ABOVE rule and the shadow's ABOVE rule.
            footerParams.addRule(12, 1);
            builder.u.setId(R.id.material_drawer_sticky_footer);
            builder.i.addView(builder.u, footerParams);
            RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) builder.y.getLayoutParams();
            recyclerParams.addRule(2, R.id.material_drawer_sticky_footer);
            builder.y.setLayoutParams(recyclerParams);
            if (builder.w) {
                builder.v = new View(context);
                builder.v.setBackgroundResource(R.drawable.material_drawer_shadow_top);
                builder.i.addView(builder.v, -1, context.getResources().getDimensionPixelSize(R.dimen.material_drawer_sticky_footer_elevation));
                RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) builder.v.getLayoutParams();
                shadowParams.addRule(2, R.id.material_drawer_sticky_footer);
                builder.v.setLayoutParams(shadowParams);
            }
            ViewGroup recycler = builder.y;
            recycler.setPadding(recycler.getPaddingLeft(), builder.y.getPaddingTop(), builder.y.getPaddingRight(), context.getResources().getDimensionPixelSize(R.dimen.material_drawer_padding));
        }
        h.c.a.b adapter = builder.z;
        adapter.i.b = false;
        builder.y.setAdapter(adapter);
        int selectedPosition = builder.x;
        // with a header the first selectable position moves by one
        if (builder.o != null && selectedPosition == 0) {
            builder.x = 1;
        }
        builder.z.o();
        h.c.a.b selectionAdapter = builder.z;
        int position = builder.x;
        // The selection is applied only after the adapter is attached to the list.
        selectionAdapter.i.m(position, false, false);
        h.c.a.b listenerAdapter = builder.z;
        listenerAdapter.k = new h.c.c.d(builder);
        listenerAdapter.l = new h.c.c.e(builder);
        RecyclerView recyclerView = builder.y;
        if (recyclerView != null) {
            recyclerView.h0(0);
        }
        h.c.c.a createdDrawer = new h.c.c.a(builder);
        // Clearing builder.b makes later builder calls that need an activity throw.
        builder.b = null;
        builder.i.setId(R.id.material_drawer_slider_layout);
        // Index 1 places the slider after the moved content at index 0, so it draws above the
        // content.
        builder.h.addView(builder.i, 1);
        this.drawer = createdDrawer;
        h.c.a.o.c itemAdapter = createdDrawer.a.B;
        itemAdapter.c.c(itemAdapter.a.t(itemAdapter.b_3));
        h.c.c.a spacerDrawer = this.drawer;
        if (spacerDrawer != null) {
            // The spacer is added before the menu rows, so it sits right below the header.
            DrawerItem spacer = new DrawerItem("", 0);
            spacerDrawer.a.B.h(new h.c.c.j.c.a[]{spacer});
        }
        // one entry per MenuOption; entry 3 needs API 26
        for (int i = 0; i < 6; i++) {
            if (i != 3 || Build.VERSION.SDK_INT >= 26) {
                h.c.c.a menuDrawer = this.drawer;
                if (menuDrawer != null) {
                    Activity menuActivity = this.activity;
                    h_2.c(menuActivity);
                    // MenuOption must have at least six values, or this index throws.
                    String string = menuActivity.getString(MenuOption.values()[i].titleRes);
                    h_2.d(string, "context!!.getString(Draw\u2026ms.values()[i].nameResId)");
                    int iconRes = MenuOption.values()[i].iconRes;
                    h.c.c.j.a menuItem = new DrawerItem(string, iconRes);
                    // The MenuOption index is stored in b_3. Index 3 is skipped below API 26, so
                    // indices may have a gap, but each row keeps its own index.
                    menuItem.b_3 = i;
                    menuDrawer.a.B.h(new h.c.c.j.c.a[]{menuItem});
                }
            }
        }
        h.c.c.a listenerDrawer = this.drawer;
        if (listenerDrawer != null) {
            DrawerItemClickListener clickListener = new DrawerItemClickListener(this);
            // The click listener is set only after all rows exist.
            listenerDrawer.a.I = clickListener;
        }
        if (listenerDrawer != null) {
            View header = listenerDrawer.a.o;
            if (header != null) {
                // The close button is optional in the header layout. If it is absent, no listener
                // is set.
                ImageButton closeButton = (ImageButton) header.findViewById(R.id.closeButton);
                if (closeButton != null) {
                    closeButton.setOnClickListener(new CloseClickListener(this));
                }
            }
        }
    }
}
