package com.renritec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HoneypotAndroid bridge of honeypot.html. Calls arrive on a WebView background thread, so
 * file writing and hashing run there and not on the UI thread.
 */
final class HoneypotBridge {
    private final Activity activity;
    HoneypotBridge(Activity a) { activity = a; }

    /** Everything the page shows; incidents newest first. */
    @JavascriptInterface
    public String getState() { return state(activity).toString(); }

    private static JSONObject state(Context c) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences sp = HoneypotStore.sp(c);
            JSONArray inc = HoneypotStore.incidents(c), rev = new JSONArray();
            for (int i = inc.length() - 1; i >= 0; i--) rev.put(inc.get(i));
            o.put("armed", HoneypotStore.armed(c)).put("since", HoneypotStore.armedSince(c))
                    .put("decoys", HoneypotStore.decoys(c)).put("incidents", rev)
                    .put("unresolved", HoneypotStore.unresolvedAlerts(c))
                    .put("autoRearm", HoneypotStore.autoRearm(c))
                    .put("rd_status", sp.getString("rd_status", "")).put("rd_time", sp.getLong("rd_time", 0))
                    .put("trusted", new JSONArray(HoneypotStore.trusted(c)))
                    .put("running", HoneypotService.running)
                    .put("usageAccess", GuardianAlert.usageOk(c))
                    .put("canary", HoneypotCanary.summary(c));
        } catch (Exception ignored) {}
        return o;
    }

    /** Writes the decoys and arms; {ok, error} for the page. */
    @JavascriptInterface
    public String arm() {
        JSONObject r = HoneypotEngine.arm(activity);
        // A failed write mostly means no file access: ask for it while the page shows the error.
        if (!r.optBoolean("ok")) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= 30) {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } else {
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1501);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }
        return r.toString();
    }

    @JavascriptInterface
    public String disarm() {
        HoneypotStore.setArmed(activity, false);
        HoneypotService.stop(activity);
        return getState();
    }

    @JavascriptInterface
    public String verifyNow() {
        if (HoneypotStore.armed(activity)) HoneypotEngine.verify(activity, true);
        return getState();
    }

    /** Marks one incident reviewed; an empty id marks them all. */
    @JavascriptInterface
    public String resolve(String id) {
        HoneypotStore.setResolved(activity, id == null || id.isEmpty() ? null : id);
        return getState();
    }

    @JavascriptInterface
    public String clearHistory() {
        HoneypotStore.clearIncidents(activity);
        return getState();
    }

    @JavascriptInterface
    public String setTrusted(String pkg, boolean on) {
        HoneypotStore.setTrusted(activity, pkg, on);
        return getState();
    }

    @JavascriptInterface
    public String setAutoRearm(boolean on) {
        HoneypotStore.setAutoRearm(activity, on);
        return getState();
    }

    /** Reads the first decoy; rd_status goes "testing", then "verified" or "unsupported". */
    @JavascriptInterface
    public String selfTest() {
        HoneypotService.runSelfTest(activity);
        return getState();
    }

    // ---- trap server (HoneypotCanary); each call gives the state, with "error" when it failed ----

    @JavascriptInterface
    public String enableShared() { return connected(HoneypotCanary.enableShared(activity)); }

    /** The address goes through cleanUrl first, so "https://trap.example.org/" is used without the slash. */
    @JavascriptInterface
    public String connectOwn(String url, String token) {
        String u = HoneypotCanary.cleanUrl(url);
        if (u == null) return withError("Enter the server address, starting with https://");
        return connected(HoneypotCanary.connectOwn(activity, u, token == null ? "" : token));
    }

    @JavascriptInterface
    public String pauseTrap() {
        HoneypotCanary.pause(activity);
        return getState();
    }

    @JavascriptInterface
    public String disconnectTrap() {
        HoneypotCanary.clear(activity);
        return getState();
    }

    @JavascriptInterface
    public String deleteMyData() { return withError(HoneypotCanary.deleteMyData(activity)); }

    private String connected(String err) {
        // Armed decoys are written again so they carry the new server's trap link; arm keeps their
        // codes and registers them there.
        if (err == null && HoneypotStore.armed(activity)) HoneypotEngine.arm(activity);
        return withError(err);
    }

    private String withError(String err) {
        JSONObject o = state(activity);
        try { if (err != null) o.put("error", err); } catch (Exception ignored) {}
        return o.toString();
    }
}
