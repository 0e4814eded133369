/*
 * Keeps the honeypot's settings and records in one private SharedPreferences file: the armed flag
 * and its start time, the auto-rearm setting, and the decoy, incident and trusted-package lists
 * stored as JSON array strings. Lists are read whole, changed in memory and written back with
 * apply. The read-modify-write of incidents and of trusted packages runs inside LOCK, so callers
 * in this process do not overwrite each other's changes. A missing or unparsable list reads as an
 * empty array.
 */
package com.renritec.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HoneypotStore {

    private static final String PREFS = "cs_honeypot_v2";
    /**
     * Incident history is capped at 100 entries, dropping from the front.
     */
    static final int MAX_INCIDENTS = 100;
    static final Object LOCK = new Object();

    private HoneypotStore() {}

    /**
     * Uses the application context, so every caller reaches the same file whatever context it
     * holds.
     */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ---------- arming ---------- */

    static boolean armed(Context c) {
        return sp(c).getBoolean("armed", false);
    }

    static void setArmed(Context c, boolean on) {
        SharedPreferences.Editor e = sp(c).edit().putBoolean("armed", on);
        // armed_since is stamped only on arming; disarming leaves the old value.
        if (on) e.putLong("armed_since", System.currentTimeMillis());
        e.apply();
    }

    static long armedSince(Context c) {
        return sp(c).getLong("armed_since", 0);
    }

    static boolean autoRearm(Context c) {
        // Auto re-arm is on unless turned off.
        return sp(c).getBoolean("auto_rearm", true);
    }

    static void setAutoRearm(Context c, boolean on) {
        sp(c).edit().putBoolean("auto_rearm", on).apply();
    }

    /* ---------- decoys ---------- */

    static JSONArray readArray(Context c, String key) {
        // A missing key parses "[]"; broken JSON also gives an empty array rather than an error.
        try { return new JSONArray(sp(c).getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void writeArray(Context c, String key, JSONArray a) {
        sp(c).edit().putString(key, a.toString()).apply();
    }

    static JSONArray decoys(Context c) { return readArray(c, "decoys"); }

    static void saveDecoys(Context c, JSONArray a) { writeArray(c, "decoys", a); }

    /* ---------- incidents (resolving marks, never deletes) ---------- */

    static JSONArray incidents(Context c) { return readArray(c, "incidents"); }

    /**
     * Insert or update an incident by id, keeping the existing order.
     */
    static void upsertIncident(Context c, JSONObject inc) {
        synchronized (LOCK) {
            try {
                JSONArray arr = incidents(c);
                String id = inc.optString("id");
                int at = -1;
                for (int i = 0; i < arr.length(); i++) {
                    if (id.equals(arr.getJSONObject(i).optString("id"))) { at = i; break; }
                }
                // A known id is replaced in place, keeping its position; a new one goes to the
                // end, so the oldest entries sit at the front.
                if (at >= 0) arr.put(at, inc); else arr.put(inc);
                // cap history, dropping the oldest entries
                while (arr.length() > MAX_INCIDENTS) arr.remove(0);
                writeArray(c, "incidents", arr);
            } catch (Exception ignored) {}
        }
    }

    /** Mark one incident (or all, when id is null) reviewed. Reviewed, never erased. */
    static void setResolved(Context c, String id) {
        synchronized (LOCK) {
            try {
                JSONArray arr = incidents(c);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // A null id marks every incident resolved.
                    if (id == null || id.equals(o.optString("id"))) o.put("resolved", true);
                }
                writeArray(c, "incidents", arr);
            } catch (Exception ignored) {}
        }
    }

    /** Removes the whole incident history. */
    static void clearIncidents(Context c) {
        synchronized (LOCK) {
            sp(c).edit().remove("incidents").apply();
        }
    }

    static int unresolvedAlerts(Context c) {
        int n = 0;
        try {
            JSONArray arr = incidents(c);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Counts only unresolved incidents whose severity ranks 1 or higher.
                if (!o.optBoolean("resolved", false)
                        && HoneypotIncidents.rank(o.optString("severity")) >= 1) n++;
            }
        } catch (Exception ignored) {}
        return n;
    }

    /* ---------- trusted applications (per-app suppression, reversible) ---------- */

    static Set<String> trusted(Context c) {
        // LinkedHashSet keeps the stored order and drops duplicates; empty strings are skipped.
        Set<String> out = new LinkedHashSet<>();
        JSONArray a = readArray(c, "trusted");
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static void setTrusted(Context c, String pkg, boolean on) {
        if (pkg == null || pkg.isEmpty()) return;
        synchronized (LOCK) {
            Set<String> s = trusted(c);
            // The whole set is written back in order, so removing a package that is not there just
            // rewrites the same list.
            if (on) s.add(pkg); else s.remove(pkg);
            JSONArray a = new JSONArray();
            for (String p : s) a.put(p);
            writeArray(c, "trusted", a);
        }
    }
}
