package com.renritec.app;

import android.app.Activity;
import android.content.Context;

/** The GuardianAndroid bridge. */
final class GuardianBridge {
    private final Activity activity;
    GuardianBridge(Activity a) { activity = a; }

    static void ensureServiceRunning(Context c) {}
}
