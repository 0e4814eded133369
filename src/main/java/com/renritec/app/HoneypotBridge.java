package com.renritec.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** The HoneypotAndroid bridge. */
final class HoneypotBridge {
    private final Activity activity;
    HoneypotBridge(Activity a) { activity = a; }

    @JavascriptInterface
    public String getState() { return "{}"; }
}
