/*
 * Button that loads its typeface from the fonts asset folder, using the path given in its first
 * styled attribute, and logs instead of failing when the font cannot be loaded. It also removes
 * the state list animator.
 */
package com.android.freevpn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import app.settings.StyleableIds;

import androidx.appcompat.widget.AppCompatButton;

public class AppButton extends AppCompatButton {

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.APP_BUTTON_ATTRS);

        // When the attribute is missing this is null, giving the path fonts/null, whose load
        // failure is caught and logged.
        String typefaceAssetPath = a.getString(0);

        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceAssetPath));
        } catch (Exception e) {
            Log.e("", "Unable to load typeface: "+e.getMessage());
        }

        // The catch covers only the typeface load, so the array is recycled whether or not the
        // font loads.
        a.recycle();

        setStateListAnimator(null);

    }

}
