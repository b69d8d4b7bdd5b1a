/*
 * Settings row that inflates its layout into itself, fills a title and description from styled
 * attributes, and offers setters for the description and an image-button check mark. Every child
 * lookup goes through findCachedView, which keeps found views in a map keyed by id so repeated
 * setter calls skip findViewById.
 */
package com.android.freevpn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.StyleableIds;

import garuda.android.vpn.R;

import java.util.HashMap;

public final class SettingsItem extends RelativeLayout {

    public HashMap viewCache;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Inflating with attach set to true adds the layout's views as children, which must happen
        // before the setters look them up.
        LayoutInflater.from(context).inflate(R.layout.settings_item, this, true);

        // Without attributes, as when the view is built in code, the texts keep their layout
        // defaults.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SETTINGS_ITEM_ATTRS, 0, 0);

            // Index 1 of SETTINGS_ITEM_ATTRS supplies the title and index 0 the description.
            setTitle(a.getString(1));
            setDescription(a.getString(0));

            a.recycle();
        }

    }

    private final void setTitle(String title) {
        TextView titleView = (AppTextView) findCachedView(R.id.item_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public final void setDescription(String describe) {
        TextView description = (AppTextView) findCachedView(R.id.description);
        if (description != null) {
            description.setText(describe);
        }
    }

    public final void setCheckBox(boolean isChecked) {
        // The check button is made visible only here, so it stays as the layout defines it until a
        // checked state is first set.
        ImageButton check = (ImageButton) findCachedView(R.id.checkButton);
        if (check != null) {
            check.setVisibility(View.VISIBLE);
        }

        if(isChecked) {
            ImageButton button = (ImageButton) findCachedView(R.id.checkButton);
            if (button != null) {
                button.setImageResource(R.drawable.check_active);
            }
        } else {
            ImageButton button = (ImageButton) findCachedView(R.id.checkButton);
            if (button != null) {
                button.setImageResource(R.drawable.check_inactive);
            }
        }
    }

    public final void setOnChangeListener(OnClickListener listener) {
        ImageButton check = (ImageButton) findCachedView(R.id.checkButton);
        if (check != null) {
            check.setOnClickListener(listener);
        }
    }

    public View findCachedView(int id) {
        if(viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(id);
        // A missing view is stored as null, which reads back as null, so each later call for that
        // id repeats findViewById.
        if(view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

}
