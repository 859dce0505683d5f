/*
 * Subclasses WebView without adding behaviour: each of the three constructors passes its arguments
 * to the matching WebView constructor, so layouts can inflate it.
 */
package com.brivirio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web screen (fragment_webview's wv_viewer).
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
