/*
 * Inflates activity_main and keeps its root FrameLayout and its WebView with id webview in final
 * fields; with the constructor private, inflate is the only way to build one.
 */
package com.evrorex.studypnt.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.evrorex.studypnt.R;

/** View binding of layout activity_main, as the Android build's view binding generates it. */
public final class ActivityMainBinding {

    private final FrameLayout rootView;

    public final WebView webview;

    private ActivityMainBinding(FrameLayout rootView, WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No parent and no attaching, so the root stays detached until a caller adds it, for
        // example through setContentView.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root.findViewById(R.id.webview));
    }
}
