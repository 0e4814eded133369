package com.renritec.app;

import android.app.Activity;

/** The ApkGuardAndroid bridge. */
final class ApkGuardBridge {
    private final Activity activity;
    ApkGuardBridge(Activity a) { activity = a; }
}
