/*
 * Shows either a web page or an HTML string passed in the launching intent, under a title bar with
 * a back button. onCreate reads the "url", "html" and "title" extras and finds its views through
 * findCachedViewById, which remembers each lookup in viewCache. The web view runs JavaScript and
 * keeps navigation inside itself through a plain WebViewClient.
 */
package com.android.freevpn.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import app.ads.BaseActivity;
import app.ads.CloseWebViewListener;

import com.android.freevpn.views.AppTextView;
import com.android.freevpn.views.CustomWebView;

import garuda.android.vpn.R;

import java.util.HashMap;

public final class WebViewActivity extends BaseActivity {
  /**
   * Maps a view id, boxed to Integer, to its view; created on first lookup.
   */
  public HashMap viewCache;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_webview);
    String url = this.getIntent().getStringExtra("url");
    String html = this.getIntent().getStringExtra("html");
    String title = this.getIntent().getStringExtra("title");
    AppTextView titleView = (AppTextView)this.findCachedViewById(R.id.action_bar_title);
    if (titleView != null) {
      titleView.setText(title);
    }

    ImageButton backButton = (ImageButton)this.findCachedViewById(R.id.backButton);
    if (backButton != null) {
      backButton.setOnClickListener(new CloseWebViewListener(this));
    }

    CustomWebView webView = (CustomWebView)this.findCachedViewById(R.id.webView);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    // A URL wins when both extras are set; with neither, the view stays blank.
    if (url != null) {
      webView.loadUrl(url);
    } else if (html != null) {
      webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

  }

  // Looks up a view by id once and caches it for later calls.
  public View findCachedViewById(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    // A missing view is stored as null, so a later call for that id repeats the lookup instead of
    // treating it as cached.
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
