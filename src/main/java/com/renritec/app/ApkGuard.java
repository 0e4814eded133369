package com.renritec.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * APK Guard's settings, pending list and scan cache, kept as JSON in SharedPreferences.
 * "pending" holds downloaded APKs not scanned yet, "history" the finished scans (both newest
 * first), "scans" maps a file's sha256 to its last result.
 */
final class ApkGuard {
    static final String PREFS = "apk_guard";
    static final int MAX_PENDING = 20, MAX_HISTORY = 50, MAX_SCANS = 200;
    private static final Object LOCK = new Object();

    private ApkGuard() {}

    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }

    /** Stores the switch, then starts or stops the watcher to match it. */
    static void setEnabled(Context c, boolean on) {
        sp(c).edit().putBoolean("enabled", on).apply();
        if (on) ensureWatcher(c);
        else try { c.stopService(new Intent(c, ApkWatcherService.class)); } catch (Exception ignored) {}
    }

    /** Reading Download needs all-files access from API 30, the storage permission before. */
    static boolean allFiles(Context c) {
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean overlay(Context c) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(c);
    }

    static String vtKey(Context c) { return sp(c).getString("vt_key", ""); }

    static void setVtKey(Context c, String key) {
        sp(c).edit().putString("vt_key", key == null ? "" : key.trim()).apply();
    }

    /** Starts the watcher while APK Guard is on; when off it does nothing. */
    static void ensureWatcher(Context c) {
        if (!enabled(c)) return;
        try {
            Intent i = new Intent(c, ApkWatcherService.class);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    /* ---------- pending downloads ---------- */

    /**
     * Puts the file first, replacing an older entry for the same path, and keeps the newest
     * MAX_PENDING. With 20 entries, a 21st file pushes out the oldest one.
     */
    static void addPending(Context c, String path, String url, String referer, String owner) {
        synchronized (LOCK) {
            try {
                JSONArray old = read(c, "pending"), out = new JSONArray();
                out.put(new JSONObject().put("path", path).put("name", new File(path).getName())
                        .put("url", url == null ? "" : url).put("referer", referer == null ? "" : referer)
                        .put("owner", owner == null ? "" : owner)
                        .put("time", System.currentTimeMillis()));
                for (int i = 0; i < old.length() && out.length() < MAX_PENDING; i++) {
                    if (!path.equals(old.getJSONObject(i).optString("path"))) out.put(old.get(i));
                }
                write(c, "pending", out);
            } catch (Exception ignored) {}
        }
    }

    /** The pending list without files that are gone, which are dropped from it as well. */
    static JSONArray pending(Context c) {
        synchronized (LOCK) {
            JSONArray old = read(c, "pending"), out = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && new File(o.optString("path")).isFile()) out.put(o);
            }
            if (out.length() != old.length()) write(c, "pending", out);
            return out;
        }
    }

    static JSONObject findPending(Context c, String path) {
        JSONArray a = pending(c);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optString("path").equals(path)) return a.optJSONObject(i);
        }
        return null;
    }

    static void removePending(Context c, String path) {
        synchronized (LOCK) {
            JSONArray old = read(c, "pending"), out = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && !o.optString("path").equals(path)) out.put(o);
            }
            write(c, "pending", out);
        }
    }

    /**
     * Opens the scan screen at once when the app may draw over others and the screen is not
     * already up; otherwise posts a notification whose tap opens it.
     */
    static void promptScan(Context c, String path, String url, String referer, String owner) {
        Intent open = scanIntent(c, path, "download", url, referer, owner);
        if (overlay(c) && !ApkScanActivity.isAlive()) {
            try { c.startActivity(open); return; } catch (Exception ignored) {}
        }
        try {
            NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m == null) return;
            if (Build.VERSION.SDK_INT >= 26) m.createNotificationChannel(new NotificationChannel(
                    "apk_guard_alert", "APK safety alerts", NotificationManager.IMPORTANCE_HIGH));
            // Ids 0x400000 and up stay clear of PostInstallReceiver's 0..0x3fffff + 11.
            int id = 0x400000 | (path.hashCode() & 0x3fffff);
            PendingIntent pi = PendingIntent.getActivity(c, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, "apk_guard_alert") : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("New APK: " + new File(path).getName())
                    .setContentText("Tap to scan it before you install it.")
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            m.notify(id, b.build());
        } catch (Exception ignored) {}
    }

    static Intent scanIntent(Context c, String path, String mode, String url, String referer,
                             String owner) {
        return new Intent(c, ApkScanActivity.class)
                .putExtra("path", path).putExtra("mode", mode)
                .putExtra("url", url).putExtra("referer", referer).putExtra("owner", owner)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Intent uninstallIntent(String pkg) {
        return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Lowercase hex sha256 of the file, or null when it cannot be read. */
    static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------- scan cache and history ---------- */

    /** The stored result for these bytes if it is at most maxAgeMs old, else null. */
    static JSONObject findScan(Context c, String sha, long maxAgeMs) {
        if (sha == null) return null;
        JSONObject o = readObject(c).optJSONObject(sha);
        if (o == null || System.currentTimeMillis() - o.optLong("time") > maxAgeMs) return null;
        return o;
    }

    /** Keeps the newest MAX_SCANS results; the oldest by time goes first. */
    static void rememberScan(Context c, String sha, String pkg, String label, String verdict,
                             int score) {
        synchronized (LOCK) {
            try {
                JSONObject all = readObject(c);
                all.put(sha, new JSONObject().put("pkg", pkg == null ? "" : pkg)
                        .put("label", label == null ? "" : label).put("verdict", verdict)
                        .put("score", score).put("time", System.currentTimeMillis()));
                while (all.length() > MAX_SCANS) {
                    String oldest = null;
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (oldest == null || all.getJSONObject(k).optLong("time")
                                < all.getJSONObject(oldest).optLong("time")) oldest = k;
                    }
                    all.remove(oldest);
                }
                sp(c).edit().putString("scans", all.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    static void addHistory(Context c, String label, String pkg, String verdict, int score) {
        synchronized (LOCK) {
            try {
                JSONArray old = read(c, "history"), out = new JSONArray();
                out.put(new JSONObject().put("label", label == null ? "" : label)
                        .put("pkg", pkg == null ? "" : pkg).put("verdict", verdict)
                        .put("score", score).put("time", System.currentTimeMillis()));
                for (int i = 0; i < old.length() && out.length() < MAX_HISTORY; i++) out.put(old.get(i));
                write(c, "history", out);
            } catch (Exception ignored) {}
        }
    }

    static JSONArray history(Context c) { return read(c, "history"); }

    private static JSONObject readObject(Context c) {
        try { return new JSONObject(sp(c).getString("scans", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static JSONArray read(Context c, String key) {
        try { return new JSONArray(sp(c).getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static void write(Context c, String key, JSONArray a) {
        sp(c).edit().putString(key, a.toString()).apply();
    }
}
