/*
 * Search view that restyles itself when constructed. It gathers every TextView among its
 * descendants and sets their color, font and size, then replaces its background with a white
 * rounded rectangle that has a thin gray border.
 */
package com.android.freevpn.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.mikepenz.materialdrawer.holder.DimenHolder;

import java.util.ArrayList;
import java.util.Collection;

public final class CustomSearchView extends SearchView {

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This runs after super has built the child views, so the existing text views are found;
        // views added later keep their default styling.
        for (TextView t : collectViews(this, TextView.class, new ArrayList<>())) {
            t.setTextColor(Color.parseColor("#999999"));
            t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            t.setTextSize(14f);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and stroke width are converted from dp to pixels for the current density;
        // for example, 3dp becomes 9 pixels at density 3.
        shape.setCornerRadius(DimenHolder.fromDp(3).asPixel(getContext()));
        shape.setStroke(DimenHolder.fromDp(1).asPixel(getContext()), Color.parseColor("#DDDDDD"));
        shape.setColor(Color.WHITE);

        setBackground(shape);

    }

    /**
     * Recursively adds every descendant of {@code group} whose class is assignable to {@code type}.
     */
    public final <V extends View> Collection<V> collectViews(ViewGroup group, Class<V> type, Collection<V> collection) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            // A child that matches and is also a group is both added and searched, so nested
            // matches are included in depth-first order, each parent before its descendants.
            if (type.isAssignableFrom(child.getClass())) {
                ((Collection) collection).add(child);
            }
            if (child instanceof ViewGroup) {
                collectViews((ViewGroup) child, type, collection);
            }
        }
        // Returns the same collection that was passed in, which accumulates results across the
        // recursive calls.
        return collection;
    }

}
