/*
 * Ranks the non-system apps that appear in the last 10 minutes of usage events as suspects for
 * touching a decoy and returns JSON with usageAccess, confidence, suspects sorted by score and,
 * when known, the app on screen. analyze walks the events once to collect each package's last
 * foreground change, its foreground-service state and the app on screen, then scores each package
 * with the help of label, fileTool and allFiles. Its own package and the user's trusted packages
 * are skipped. Any exception is swallowed and the object built so far is returned.
 */
package com.renritec.app;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Names the apps that were active when a decoy was touched. */
final class HoneypotAttribution {
    private HoneypotAttribution() {}

    /** How far back app activity counts (10 minutes). */
    private static final long LOOKBACK_MS = 10 * 60_000L;

    /**
     * Scores the apps active in the 10 minutes before now. Points: on screen at that moment 40,
     * on screen within the last minute 25, a foreground service running 25, other activity 10,
     * all-files access 20, installed in the last 7 days 15, installed from outside the stores 15;
     * a file manager loses 30. Example: an app installed yesterday from a browser, running a
     * foreground service, with all-files access scores 25+20+15+15 = 75 and gives "high"
     * confidence (70 and up; 45 and up is "medium", below "low", no usage access "unknown").
     */
    static JSONObject analyze(Context c, long now) {
        // The defaults go in first, so an exception anywhere before 251 leaves confidence at
        // "unknown" with whatever suspects were added.
        JSONObject o = new JSONObject();
        try {
            boolean usage = GuardianAlert.usageOk(c);
            o.put("usageAccess", usage);
            JSONArray suspects = new JSONArray();
            // The array is stored in o now and filled at 249; o holds the same array object, so
            // the later entries show in the result.
            o.put("suspects", suspects);
            o.put("confidence", "unknown");
            if (!usage) return o;
            UsageStatsManager um = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            // The window ends a second past now, so events stamped just after the given time are
            // still read.
            UsageEvents ue = um.queryEvents(now - LOOKBACK_MS, now + 1000);
            Map<String, Long> lastFg = new LinkedHashMap<>();
            Map<String, Boolean> fgService = new LinkedHashMap<>();
            String onScreen = null;
            UsageEvents.Event e = new UsageEvents.Event();
            while (ue != null && ue.hasNextEvent()) {
                ue.getNextEvent(e);
                String p = e.getPackageName();
                int t = e.getEventType();
                if (p == null) continue;
                // Every package with any event gets an entry, false by default, so the key set is
                // all packages seen, in first-seen order.
                if (!fgService.containsKey(p)) fgService.put(p, false);
                if (t == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // onScreen ends as the app whose last foreground move was not followed by its
                    // own background move.
                    onScreen = p;
                    lastFg.put(p, e.getTimeStamp());
                } else if (t == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    if (p.equals(onScreen)) onScreen = null;
                    // Background moves also update lastFg, so it holds the last time the app
                    // entered or left the screen.
                    lastFg.put(p, e.getTimeStamp());
                } else if (t == UsageEvents.Event.FOREGROUND_SERVICE_START) {
                    fgService.put(p, true);
                } else if (t == UsageEvents.Event.FOREGROUND_SERVICE_STOP) {
                    fgService.put(p, false);
                }
            }
            PackageManager pm = c.getPackageManager();
            Set<String> trusted = HoneypotStore.trusted(c);
            // The app itself is never reported as the one on screen.
            if (onScreen != null && !onScreen.equals(c.getPackageName())) {
                o.put("foreground", new JSONObject().put("pkg", onScreen)
                        .put("name", label(pm, onScreen)).put("fileTool", fileTool(onScreen, label(pm, onScreen))));
            }
            List<JSONObject> list = new ArrayList<>();
            for (String p : fgService.keySet()) {
                if (p.equals(c.getPackageName()) || trusted.contains(p)) continue;
                String name = label(pm, p);
                boolean tool = fileTool(p, name);
                PackageInfo pi = null;
                // pi stays null for a package that is gone; then the system-app skip and all
                // install-based points do not apply.
                try { pi = pm.getPackageInfo(p, PackageManager.GET_PERMISSIONS); } catch (Exception ignored) {}
                // The launcher, system UI and other built-in parts are active all the time.
                if (!tool && pi != null && pi.applicationInfo != null
                        && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                int score = 0;
                JSONArray why = new JSONArray();
                Long fg = lastFg.get(p);
                // Being on screen gives 40 and blocks the 25 for recent use; an app used 30 s ago
                // but not on screen gets 25.
                if (p.equals(onScreen)) { score += 40; why.put("On screen when the decoy was touched"); }
                else if (fg != null && now - fg < 60_000) { score += 25; why.put("Used less than a minute before"); }
                if (fgService.get(p)) { score += 25; why.put("Running in the background"); }
                // The 10 points only come when neither screen nor service scored, so a merely
                // active app starts at 10.
                if (score == 0) { score += 10; why.put("Active in the last 10 minutes"); }
                if (pi != null) {
                    if (allFiles(pm, pi)) { score += 20; why.put("Can read all your files"); }
                    // 7 × 86,400,000 = 604,800,000 ms.
                    if (now - pi.firstInstallTime < 7 * 86_400_000L) { score += 15; why.put("Installed in the last 7 days"); }
                    String inst = null;
                    try { inst = pm.getInstallerPackageName(p); } catch (Exception ignored) {}
                    // A null installer counts as outside the stores too.
                    if (inst == null || !GuardianAlert.STORES.contains(inst)) {
                        score += 15;
                        why.put("Installed from outside the app stores");
                    }
                }
                if (tool) { score -= 30; why.put("A file manager: touching files is its job"); }
                // Clamped to 0..100: a file manager with only the 10 base points goes to −20 and
                // is stored as 0; the maximum 40+25+20+15+15 = 115 is stored as 100.
                score = Math.max(0, Math.min(100, score));
                list.add(new JSONObject().put("pkg", p).put("name", name).put("score", score)
                        .put("reasons", why).put("fileTool", tool));
            }
            // Descending; subtraction cannot overflow since scores are 0..100, and the stable sort
            // keeps first-seen order among equal scores.
            list.sort((a, b) -> b.optInt("score") - a.optInt("score"));
            for (JSONObject s : list) suspects.put(s);
            // With usage access but no suspects, top is 0 and confidence becomes "low".
            int top = list.isEmpty() ? 0 : list.get(0).optInt("score");
            o.put("confidence", top >= 70 ? "high" : top >= 45 ? "medium" : "low");
        } catch (Exception ignored) {}
        return o;
    }

    private static String label(PackageManager pm, String p) {
        // Falls back to the package name when the app cannot be looked up.
        try { return pm.getApplicationLabel(pm.getApplicationInfo(p, 0)).toString(); }
        catch (Exception e) { return p; }
    }

    /** File managers, by package or name: "com.android.documentsui", "My Files", "File Explorer". */
    private static boolean fileTool(String pkg, String name) {
        // The name test needs whole words: "My Files" and "File Explorer" match, "Filesystem" does
        // not, since no word boundary follows "file" or "files".
        String p = pkg.toLowerCase(Locale.US);
        return p.contains("documentsui") || p.contains("filemanager") || p.contains("fileexplorer")
                || p.contains("myfiles") || p.endsWith(".files")
                || name.toLowerCase(Locale.US).matches(".*\\bfiles?\\b.*");
    }

    private static boolean allFiles(PackageManager pm, PackageInfo pi) {
        // Without a requested-permission list the grant of the read permission is not checked at
        // all.
        if (pi.requestedPermissions == null) return false;
        for (String r : pi.requestedPermissions) {
            // Requesting all-files management counts even if it has not been granted; otherwise
            // only a granted read permission counts.
            if (android.Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(r)) return true;
        }
        return pm.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, pi.packageName)
                == PackageManager.PERMISSION_GRANTED;
    }
}
