package com.renritec.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Names the apps that were active when a decoy was touched. */
final class HoneypotAttribution {
    private HoneypotAttribution() {}

    static JSONObject analyze(Context c, long now) {
        JSONObject o = new JSONObject();
        try { o.put("suspects", new JSONArray()).put("confidence", "unknown").put("usageAccess", false); } catch (Exception ignored) {}
        return o;
    }
}
