package com.android.freevpn.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * On API 22 and lower the web view is created with a context that has an empty configuration.
 */
public final class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrSet) {
        // API 22 and lower get a fresh, empty configuration context; newer versions use the given
        // context.
        super(
                Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT ? context.createConfigurationContext(new Configuration()) : context,
                attrSet, 0, 0
        );
    }

}
