package com.renritec.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

/** APK Guard's settings, pending list and scan cache. */
final class ApkGuard {
    private ApkGuard() {}

    static boolean enabled(Context c) { return false; }
    static boolean allFiles(Context c) { return false; }
    static boolean overlay(Context c) { return false; }
    static String vtKey(Context c) { return ""; }
    static void ensureWatcher(Context c) {}
    static void addPending(Context c, String path, String url, String referer, String owner) {}
    static void promptScan(Context c, String path, String url, String referer, String owner) {}

    static Intent scanIntent(Context c, String path, String mode, String url, String referer,
                             String owner) {
        return new Intent(c, ApkScanActivity.class);
    }

    static Intent uninstallIntent(String pkg) {
        return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
    }

    static String sha256(File f) { return null; }
    static JSONObject findScan(Context c, String sha, long maxAgeMs) { return null; }
    static void rememberScan(Context c, String sha, String pkg, String label, String verdict,
                             int score) {}
    static void addHistory(Context c, String label, String pkg, String verdict, int score) {}
}
