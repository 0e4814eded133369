package com.renritec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process grouping of decoy events into incidents, plus the incident notification.
 *
 * <p>Everything here is synchronized. The current incident is written to
 * HoneypotStore after every merge.
 *
 * <p>Events join the current incident unless {@link #WINDOW_MS} has passed since
 * anything last joined it; a quiet window closes the incident and the next touch
 * opens a fresh one. Within one incident, a notification is posted only when the
 * severity rises above what was already announced.
 */
final class HoneypotIncidents {

    private HoneypotIncidents() {}

    /** Quiet time that closes an incident. */
    private static final long WINDOW_MS = 90_000L;
    /** Minimum gap between attribution scans within an incident. */
    private static final long MIN_ATTRIBUTION_GAP_MS = 2_500L;

    static final String CH_ALERT = "renritec_honeypot_alerts";

    private static JSONObject cur;
    private static long curLast;
    /** Highest severity already announced for {@link #cur}; -1 = none yet. */
    private static int notifiedRank = -1;
    private static long lastAttribution;

    static int rank(String sev) {
        if ("critical".equals(sev)) return 3;
        if ("high".equals(sev)) return 2;
        return "medium".equals(sev) ? 1 : 0;
    }

    private static boolean isTamper(String kind) {
        return "MODIFIED".equals(kind) || "DELETED".equals(kind) || "RENAMED".equals(kind);
    }

    /**
     * Folds one watcher event into the current incident, persists the result and
     * sends a local notification when the incident crosses a new severity.
     *
     * @param decoy the decoy descriptor the event belongs to, or null for a file
     *              that is not a decoy
     * @return a snapshot of the merged incident (never the live object), or null on error
     */
    static synchronized JSONObject record(Context c, JSONObject decoy,
                                          String kind, String detail, long now) {
        try {
            Context app = c.getApplicationContext();
            // A gap of exactly WINDOW_MS still joins the current incident; only a longer gap opens
            // a new one. Because cur lives only in memory, the first event after the process
            // starts always opens a fresh incident.
            boolean fresh = cur == null || (now - curLast) > WINDOW_MS;
            if (fresh) {
                cur = new JSONObject();
                // Local incident ids start with "i" and canary ids with "c-"; recordCanary and
                // findRelated tell the two kinds apart by this prefix.
                cur.put("id", "i" + now);
                cur.put("time", now);
                cur.put("events", new JSONArray());
                cur.put("resolved", false);
                // Both resets make the first event of a new incident always run attribution and
                // allow a notification at medium or above, whatever the previous incident reached.
                lastAttribution = 0;
                notifiedRank = -1;
            }
            // This is updated for duplicate events too, so a stream of repeats keeps the incident
            // open.
            curLast = now;
            cur.put("lastTime", now);

            String label = decoy != null ? decoy.optString("label") : "New file";
            String file = decoy != null ? decoy.optString("name") : detail;

            // Collapse repeats of the same event on the same file within 4 seconds.
            JSONArray ev = cur.getJSONArray("events");
            // Only the newest event is compared, so alternating events on two files are never
            // collapsed. Example: MODIFIED a.txt at 0 s and again at 3.9 s gives one entry; a
            // third at 8 s is added because it is 4.1 s after the kept entry's time.
            JSONObject last = ev.length() > 0 ? ev.getJSONObject(ev.length() - 1) : null;
            boolean dup = last != null
                    && file.equals(last.optString("file"))
                    && kind.equals(last.optString("kind"))
                    && (now - last.optLong("t")) < 4_000;
            if (!dup) {
                JSONObject e = new JSONObject();
                e.put("t", now);
                e.put("file", file);
                e.put("label", label);
                e.put("kind", kind);
                e.put("detail", detail == null ? "" : detail);
                if (decoy != null) e.put("decoyId", decoy.optString("id"));
                // The 60-event cap drops the oldest entries, and classify counts only the events
                // still kept.
                ev.put(e);
                while (ev.length() > 60) ev.remove(0);
            }

            // Record the tampered state on the decoy itself.
            if (decoy != null && isTamper(kind)) {
                String state = "DELETED".equals(kind) ? "deleted"
                        : "RENAMED".equals(kind) ? "renamed" : "modified";
                // The decoy's state is written even when the event itself was collapsed as a
                // duplicate.
                HoneypotEngine.setDecoyState(app, decoy.optString("id"), state);
            }

            // Attribution always runs once per incident. After that it reruns only for a
            // non-duplicate event more than 2.5 s after the previous scan, which caps the scan
            // rate during a burst.
            boolean needAttr = !cur.has("attribution")
                    || (!dup && (now - lastAttribution) > MIN_ATTRIBUTION_GAP_MS);
            if (needAttr) {
                cur.put("attribution", HoneypotAttribution.analyze(app, now));
                lastAttribution = now;
            }

            // classify must run before notifyIncident, which reads the severity and verdict it
            // writes.
            classify(cur);
            HoneypotStore.upsertIncident(app, cur);
            notifyIncident(app, cur);
            // The string round-trip returns a deep copy, so callers cannot change the live
            // incident.
            return new JSONObject(cur.toString());
        } catch (Exception e) {
            // On failure, cur may already hold part of this event, and that part was not
            // persisted.
            return null;
        }
    }

    /**
     * Fills in the target of the latest RENAMED event for this decoy in the
     * current incident.
     */
    static synchronized void annotateRename(Context c, String decoyId, String newName) {
        try {
            // cur is replaced only by the next record call, so this can still edit an incident
            // whose window has closed.
            if (cur == null) return;
            JSONArray ev = cur.getJSONArray("events");
            // Searches newest first and edits only one event.
            for (int i = ev.length() - 1; i >= 0; i--) {
                JSONObject e = ev.getJSONObject(i);
                if ("RENAMED".equals(e.optString("kind")) && decoyId.equals(e.optString("decoyId"))) {
                    e.put("detail", "renamed to " + newName);
                    break;
                }
            }
            // The incident is persisted even when no matching RENAMED event was found.
            HoneypotStore.upsertIncident(c.getApplicationContext(), cur);
        } catch (Exception ignored) { }
    }

    // ---------------------------------------------------------------------------
    // Severity rubric
    // ---------------------------------------------------------------------------

    /**
     * Derives severity and verdict from what the incident contains.
     *
     * <p>"Critical" is reserved for tampering with three or more decoys, or two
     * together with a foreign file. Reads alone never reach critical. When a file
     * manager is in the foreground and no other app is the top suspect, limited
     * tampering is softened to medium and marked as likely the user.
     */
    private static void classify(JSONObject inc) throws Exception {
        JSONArray ev = inc.getJSONArray("events");
        // These sets count distinct files, not events. Five edits to one decoy count as one
        // tampered file (high); three different decoys count as three (critical).
        Set<String> tamper = new LinkedHashSet<>();
        Set<String> reads = new LinkedHashSet<>();
        boolean foreign = false;
        String tamperKind = null;
        for (int i = 0; i < ev.length(); i++) {
            JSONObject e = ev.getJSONObject(i);
            String k = e.optString("kind");
            if (isTamper(k)) {
                tamper.add(e.optString("file"));
                // For the single-file verdict, the wording follows the first tamper kind recorded,
                // not the latest one.
                if (tamperKind == null) tamperKind = k;
            } else if ("READ".equals(k)) {
                reads.add(e.optString("file"));
            } else if ("FOREIGN".equals(k)) {
                foreign = true;
            }
        }

        String sev;
        String verdict;
        if (tamper.size() >= 3 || (tamper.size() >= 2 && foreign)) {
            sev = "critical";
            verdict = "Ransomware-like activity";
        } else if (tamper.size() == 2) {
            sev = "high";
            verdict = "Several decoys tampered with";
        } else if (tamper.size() == 1) {
            sev = "high";
            verdict = "MODIFIED".equals(tamperKind) ? "Decoy file modified"
                    : "DELETED".equals(tamperKind) ? "Decoy file deleted"
                    : "Decoy file renamed or moved";
        } else if (reads.size() >= 3) {
            sev = "high";
            verdict = "Mass file sweep (infostealer pattern)";
        } else if (reads.size() == 2) {
            sev = "medium";
            verdict = "Several decoys opened";
        } else if (reads.size() == 1) {
            sev = "low";
            verdict = "Decoy file opened";
        } else if (foreign) {
            sev = "medium";
            verdict = "Suspicious file appeared next to the decoys";
        } else {
            sev = "low";
            verdict = "Decoy activity";
        }

        JSONObject attr = inc.optJSONObject("attribution");
        JSONObject topSuspect = null;
        JSONObject fgApp = null;
        if (attr != null) {
            JSONArray s = attr.optJSONArray("suspects");
            if (s != null && s.length() > 0) topSuspect = s.getJSONObject(0);
            fgApp = attr.optJSONObject("foreground");
        }
        boolean fileToolOnScreen = fgApp != null && fgApp.optBoolean("fileTool");
        boolean likelyUser = false;

        // Limited tampering while a file manager is on screen, with no non-file-tool
        // top suspect, is probably the user working on their own files.
        if (tamper.size() > 0 && tamper.size() < 3 && fileToolOnScreen
                && (topSuspect == null || topSuspect.optBoolean("fileTool"))) {
            sev = "medium";
            verdict = verdict + " in a file manager";
            likelyUser = true;
        }

        // A read sweep stays high only with a confident, non-file-tool suspect.
        if (tamper.isEmpty() && reads.size() >= 3) {
            // A suspect counts as confident from a score of 45 upward.
            boolean confidentAttacker = topSuspect != null
                    && !topSuspect.optBoolean("fileTool")
                    && topSuspect.optInt("score") >= 45;
            if (!confidentAttacker) {
                sev = "medium";
                verdict = "Many decoys opened at once";
                if (fileToolOnScreen) likelyUser = true;
            }
        }

        // This branch also covers foreign-only incidents and incidents with no classified events.
        if (tamper.isEmpty() && reads.size() <= 2) {
            // A named, non-file-tool suspect raises few reads to at least medium.
            boolean realSuspect = topSuspect != null
                    && !topSuspect.optBoolean("fileTool")
                    && topSuspect.optInt("score") >= 45;
            if (realSuspect && rank(sev) < rank("medium")) sev = "medium";
            if (!realSuspect && reads.size() == 1) sev = "low";
        }

        inc.put("severity", sev);
        inc.put("verdict", verdict);
        inc.put("likelyUser", likelyUser);
        inc.put("tamperedCount", tamper.size());
        inc.put("readCount", reads.size());
        inc.put("confidence", attr != null ? attr.optString("confidence", "unknown") : "unknown");
    }

    // ---------------------------------------------------------------------------
    // Canary observations
    // ---------------------------------------------------------------------------

    /**
     * Records that something outside the device reached a decoy link, as a
     * critical incident. Hits from the same IP within an hour join the same
     * incident; a notification is posted for a new incident or a first login attempt.
     */
    static synchronized JSONObject recordCanary(Context c, JSONObject hit) {
        try {
            Context app = c.getApplicationContext();
            // If the hit has no timestamp, the current time is used.
            long t = hit.optLong("ts", System.currentTimeMillis());
            String ip = str(hit, "ip");
            String label = str(hit, "label", "Decoy file");
            boolean login = "login".equals(str(hit, "kind"));

            JSONArray all = HoneypotStore.incidents(app);

            // Reuse the latest canary incident from the same IP seen within the last hour.
            JSONObject inc = null;
            // The scan starts from the end, so the last matching entry in stored order wins. The
            // one-hour window is measured from lastTime, so each new hit extends it.
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject o = all.getJSONObject(i);
                JSONObject intel = o.optJSONObject("intel");
                if (o.optString("id").startsWith("c-") && intel != null
                        && ip.equals(intel.optString("ip"))
                        && (t - o.optLong("lastTime")) < 3_600_000L) {
                    inc = o;
                    break;
                }
            }
            boolean fresh = inc == null;
            boolean newLogin = false;

            if (fresh) {
                inc = new JSONObject();
                // The low 16 bits of the IP hash keep ids apart when hits from different IPs share
                // a millisecond.
                inc.put("id", "c-" + t + "-" + (ip.hashCode() & 0xffff));
                inc.put("time", t);
                inc.put("events", new JSONArray());
                inc.put("resolved", false);
                // hits starts at 0 and is incremented below, so a fresh incident records 1.
                inc.put("intel", new JSONObject().put("ip", ip).put("hits", 0));
                // An inbound request cannot be tied to an app, so borrow the
                // attribution of a recent local incident on the same decoy, if any.
                JSONObject rel = findRelated(all, label, t);
                if (rel != null) {
                    JSONObject r = new JSONObject();
                    r.put("id", rel.optString("id"));
                    r.put("time", rel.optLong("time"));
                    r.put("verdict", rel.optString("verdict"));
                    inc.put("related", r);
                    JSONObject at = rel.optJSONObject("attribution");
                    // The attribution is copied through a string, so later edits do not reach the
                    // related incident.
                    if (at != null) inc.put("attribution", new JSONObject(at.toString()));
                    inc.put("confidence", rel.optString("confidence", "unknown"));
                } else {
                    inc.put("attribution", new JSONObject()
                            .put("suspects", new JSONArray())
                            .put("usageAccess", GuardianAlert.usageOk(app)));
                    inc.put("confidence", "unknown");
                }
            }

            JSONObject intel = inc.getJSONObject("intel");
            intel.put("hits", intel.optInt("hits") + 1);
            // Location and network fields are overwritten by each hit and always describe the
            // latest one.
            intel.put("country", str(hit, "country"));
            intel.put("region", str(hit, "region"));
            intel.put("city", str(hit, "city"));
            intel.put("org", str(hit, "org"));
            intel.put("asn", hit.optInt("asn"));
            intel.put("ua", str(hit, "ua"));
            if (login) {
                // This is true only for the first login attempt on this incident; later attempts
                // update the username silently.
                newLogin = !intel.optBoolean("login", false);
                intel.put("login", true);
                intel.put("username", str(hit, "username"));
            }

            // Add the access to the incident timeline.
            JSONArray ev = inc.getJSONArray("events");
            JSONObject e = new JSONObject();
            e.put("t", t);
            e.put("file", label);
            e.put("label", label);
            e.put("kind", "CANARY");
            e.put("detail", login ? "tried to sign in as \"" + str(hit, "username") + "\""
                    : "opened the trap link");
            ev.put(e);
            while (ev.length() > 60) ev.remove(0);

            inc.put("lastTime", t);
            // Canary incidents are always critical and never go through classify.
            inc.put("severity", "critical");
            inc.put("verdict", "Stolen decoy data was used by an outsider");
            inc.put("likelyUser", false);
            inc.put("tamperedCount", 0);
            inc.put("readCount", 0);

            HoneypotStore.upsertIncident(app, inc);

            // Repeat hits from the same IP update the stored incident without a new notification.
            if (fresh || newLogin) {
                String where = str(hit, "city").isEmpty() ? str(hit, "country")
                        : str(hit, "city") + ", " + str(hit, "country");
                String title = "Critical: your decoy data was used";
                String line = label + "  |  " + ip + (where.isEmpty() ? "" : "  |  " + where);
                String big = "Someone opened a link that exists only inside your \""
                        + label + "\" decoy file.\n\nIP address: " + ip
                        + (where.isEmpty() ? "" : "\nLocation: " + where + " (approximate)")
                        + (str(hit, "org").isEmpty() ? "" : "\nNetwork: " + str(hit, "org"))
                        + (login ? "\nThey tried to sign in as: " + str(hit, "username") : "")
                        + "\n\nThat file left your phone. The IP may belong to a VPN or proxy.";
                postAlert(app, inc.optString("id"), title, line, big);
            }

            return new JSONObject(inc.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both a missing key and a JSON null give "", never the text "null".
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    private static String str(JSONObject o, String key, String fallback) {
        String v = str(o, key);
        return v.isEmpty() ? fallback : v;
    }

    /** The latest local incident from the last 14 days that touched a decoy with this label. */
    private static JSONObject findRelated(JSONArray all, String label, long now) {
        try {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject o = all.getJSONObject(i);
                // Only local incidents are related; canary incidents are skipped.
                if (o.optString("id").startsWith("c-")) continue;
                // 14 days is 1,209,600,000 ms, counted from the incident's start time.
                if ((now - o.optLong("time")) > 14L * 24 * 3_600_000L) continue;
                boolean touched = false;
                JSONArray ev = o.optJSONArray("events");
                for (int k = 0; ev != null && k < ev.length(); k++) {
                    // Decoys are matched by label, so two decoys that share a label are treated as
                    // one.
                    if (label.equals(ev.getJSONObject(k).optString("label"))) {
                        touched = true;
                        break;
                    }
                }
                if (touched) return o;
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ---------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------

    private static void notifyIncident(Context c, JSONObject inc) {
        try {
            String sev = inc.optString("severity");
            int rk = rank(sev);
            // Low-severity incidents never notify.
            if (rk < rank("medium")) return;
            if (rk <= notifiedRank) return; // same severity or lower: leave it be
            // The rank is recorded before posting. If the post is skipped, for example because
            // permission is missing, this rank is not tried again for the incident. A later drop
            // in severity never posts.
            notifiedRank = rk;

            // Top suspect and up to three of its reasons, from attribution.
            String sus = "";
            String susReasons = "";
            JSONObject attr = inc.optJSONObject("attribution");
            if (attr != null) {
                JSONArray s = attr.optJSONArray("suspects");
                if (s != null && s.length() > 0) {
                    JSONObject top = s.getJSONObject(0);
                    sus = top.optString("name");
                    JSONArray r = top.optJSONArray("reasons");
                    StringBuilder sb = new StringBuilder();
                    // At most three reasons are shown.
                    for (int i = 0; r != null && i < r.length() && i < 3; i++) {
                        sb.append("\n- ").append(r.getString(i));
                    }
                    susReasons = sb.toString();
                }
            }
            // The files, oldest first, without repeats.
            JSONArray ev = inc.getJSONArray("events");
            Set<String> names = new LinkedHashSet<>();
            for (int i = 0; i < ev.length(); i++) {
                // Labels are listed in first-seen order, because events are stored oldest first.
                names.add(ev.getJSONObject(i).optString("label"));
            }
            StringBuilder files = new StringBuilder();
            for (String n : names) {
                if (files.length() > 0) files.append(", ");
                files.append(n);
            }

            String sevWord = "critical".equals(sev) ? "Critical"
                    : "high".equals(sev) ? "High risk" : "Warning";
            String title = sevWord + ": " + inc.optString("verdict");
            String line = files + (sus.isEmpty() ? "" : "  |  Likely: " + sus);
            String big = files + "\n\n"
                    + (sus.isEmpty()
                        ? "RenriTec could not tell which app did this. Open the report to see which apps "
                          + "can read your files."
                        : "Most likely: " + sus + " (" + inc.optString("confidence") + " confidence)"
                          + susReasons)
                    + "\n\nNo legitimate app has a reason to touch these files.";
            postAlert(c, inc.optString("id"), title, line, big);
        } catch (Exception ignored) { }
    }

    private static void postAlert(Context c, String incidentId, String title,
                                  String line, String big) {
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // From API 33 on, posting needs runtime permission; without it the alert is dropped
            // silently.
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

            // The channel is created on every post. Creating one that already exists does not
            // reset the importance the user chose.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CH_ALERT,
                        "RenriTec Honeypot Alerts", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Alerts when a RenriTec honeypot decoy file is touched.");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }

            Intent open = new Intent(c, MainActivity.class);
            open.putExtra("open_honeypot", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent.FLAG_IMMUTABLE is available from API 23 and required from API 31.
            int imm = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Every alert uses request code 3002 with the same intent, so all alerts share one
            // PendingIntent that opens the honeypot screen.
            PendingIntent pi = PendingIntent.getActivity(c, 3002, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | imm);

            @SuppressWarnings("deprecation")
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CH_ALERT) : new Notification.Builder(c);
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);

            // The icon is looked up by name at run time; if it is not found, the system alert icon
            // is used.
            int icon = c.getResources().getIdentifier("ic_link_suspicious", "drawable", c.getPackageName());
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_alert)
                    .setContentTitle(title)
                    .setContentText(line)
                    .setStyle(new Notification.BigTextStyle().bigText(big))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PRIVATE);
            // One notification id per incident: a later announcement replaces it in place.
            nm.notify(0x48500000 | (incidentId.hashCode() & 0xffff), b.build());
        } catch (Exception ignored) { }
    }
}
