package com.renritec.app;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/** Makes and checks the decoy files. */
final class HoneypotEngine {
    private HoneypotEngine() {}

    static JSONObject arm(Context c) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("error", "Decoys are not available yet"); } catch (Exception ignored) {}
        return o;
    }
    static void verify(Context c, boolean record) {}
    static File dirOf(String folder) { return new File(Environment.getExternalStorageDirectory(), folder); }
    static File fileOf(JSONObject decoy) { return new File(dirOf(decoy.optString("folder")), decoy.optString("name")); }
    static JSONObject findById(JSONArray decoys, String id) {
        for (int i = 0; decoys != null && i < decoys.length(); i++) {
            JSONObject d = decoys.optJSONObject(i);
            if (d != null && id.equals(d.optString("id"))) return d;
        }
        return null;
    }
    static String sha256(File f) { return null; }
    static void markInternal(long ms) {}
    static boolean isInternal() { return false; }
    static void rearm(Context c, String id) {}
    static void setDecoyState(Context c, String id, String state) {}
}
