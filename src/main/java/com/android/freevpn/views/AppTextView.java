/*
 * Text view that applies a font from the fonts asset folder, reading the path from its first
 * styled attribute and logging rather than throwing when loading fails.
 */
package com.android.freevpn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import app.settings.StyleableIds;

import androidx.appcompat.widget.AppCompatTextView;

public class AppTextView extends AppCompatTextView {

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // It shares APP_BUTTON_ATTRS with AppButton, so the font attribute at index 0 works the
        // same way on both views.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.APP_BUTTON_ATTRS);

        String typefaceAssetPath = a.getString(0);

        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceAssetPath));
        } catch (Exception e) {
            Log.e("", "Unable to load typeface: "+e.getMessage());
        }

        a.recycle();

    }

}
