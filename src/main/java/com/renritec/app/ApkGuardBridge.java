package com.renritec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** The ApkGuardAndroid bridge behind apkguard.html. */
final class ApkGuardBridge {
    private final Activity activity;

    ApkGuardBridge(Activity a) { activity = a; }

    /** {on, allFiles, overlay, keySet, running, pending: [...], history: [...]} */
    @JavascriptInterface
    public String getState() {
        JSONObject o = new JSONObject();
        try {
            o.put("on", ApkGuard.enabled(activity));
            o.put("allFiles", ApkGuard.allFiles(activity));
            o.put("overlay", ApkGuard.overlay(activity));
            o.put("keySet", !ApkGuard.vtKey(activity).isEmpty());
            o.put("running", ApkWatcherService.running);
            o.put("pending", ApkGuard.pending(activity));
            o.put("history", ApkGuard.history(activity));
        } catch (Exception ignored) {}
        return o.toString();
    }

    @JavascriptInterface
    public void setEnabled(boolean on) { ApkGuard.setEnabled(activity, on); }

    @JavascriptInterface
    public void setVtKey(String key) { ApkGuard.setVtKey(activity, key); }

    @JavascriptInterface
    public void clearVtKey() { ApkGuard.setVtKey(activity, ""); }

    /**
     * API 30+ opens this app's all-files access page; older versions ask for the storage
     * permission. The watcher picks the access up on the next start command (MainActivity.onResume).
     */
    @JavascriptInterface
    public void openAllFilesSettings() {
        activity.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1501);
                }
            } catch (Exception ignored) {}
        });
    }

    @JavascriptInterface
    public void openOverlaySettings() {
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {}
        });
    }

    /** Opens the scan screen for a pending file; false when it is no longer pending. */
    @JavascriptInterface
    public boolean scanPending(String path) {
        JSONObject p = ApkGuard.findPending(activity, path);
        if (p == null) return false;
        Intent i = ApkGuard.scanIntent(activity, path, "download", p.optString("url"),
                p.optString("referer"), p.optString("owner"));
        activity.runOnUiThread(() -> {
            try { activity.startActivity(i); } catch (Exception ignored) {}
        });
        return true;
    }
}
