/*
 * Reacts to package-added broadcasts by checking newly installed, non-system apps that did not
 * come from the Play Store. onReceive filters the broadcast, marks the package busy and hands the
 * work to a single background thread that runs handle. handle collects the base APK and any splits
 * that carry code. It then either opens the scan screen directly or scans each file through
 * reuseOrScan, and posts a result notification. Reports are looked up by sha256, first in the scan
 * screen's memory cache and then in ApkGuard's stored results, before a fresh ApkScanner run;
 * fresh results are written back to both and to the history.
 */
package com.renritec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * After an app is installed, scans its APK (including split pieces that carry
 * code) in the background, unless it came from the Play Store.
 * A dangerous or suspicious result raises a warning notification with a
 * one-tap Uninstall action and opens the scan screen; other results are only
 * announced quietly. Results are reused by sha256.
 *
 * The work runs on a single-thread executor outside onReceive.
 */
public class PostInstallReceiver extends BroadcastReceiver {

    /**
     * Low-importance channel shared by the progress notice and the quiet result notices; nm
     * creates it alongside the alert channel.
     */
    static final String CH_OK = "apk_guard_post_ok";
    private static final String PLAY_STORE = "com.android.vending";
    /**
     * Age limit for stored results that findScan may reuse: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long REUSE_MS = 24L * 60 * 60 * 1000;
    // Cap on split files checked per package.
    private static final int MAX_SPLITS = 4;
    /**
     * One worker thread, so scans of different packages run one after another in arrival order
     * rather than in parallel.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    // One scan per package at a time.
    private static final Set<String> BUSY =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Package-added broadcasts carry a package: data URI, so the filter must declare that scheme
     * or it would match none of them.
     */
    static IntentFilter filter() {
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addDataScheme("package");
        return f;
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        // Bails out for null input, any other action, a disabled guard, a missing package name, or
        // this app's own install.
        if (ctx == null || i == null) return;
        if (!Intent.ACTION_PACKAGE_ADDED.equals(i.getAction())) return;
        if (!ApkGuard.enabled(ctx)) return;
        Uri d = i.getData();
        // For a package: URI the scheme-specific part is the bare package name.
        final String pkg = d == null ? null : d.getSchemeSpecificPart();
        if (pkg == null || pkg.isEmpty() || pkg.equals(ctx.getPackageName())) return;
        // The application context stays usable on the worker thread after onReceive returns,
        // unlike the receiver's context.
        final Context app = ctx.getApplicationContext();
        // add returns false when the package is already queued or being scanned, so a repeated
        // broadcast during a scan is dropped.
        if (!BUSY.add(pkg)) return;
        POOL.execute(new Runnable() { public void run() {
            // Every failure is swallowed so the remove below always runs. Otherwise the package
            // would stay marked busy and never be scanned again. A failure also takes down the
            // progress notice (id base, as in handle).
            try { handle(app, pkg); } catch (Throwable e) { cancel(app, pkg.hashCode() & 0x3fffff); }
            BUSY.remove(pkg);
        } });
    }

    /**
     * Runs on the worker thread and may block for the whole scan. It returns with no notification
     * when the package has vanished, is a system or updated system app, or came from the Play
     * Store.
     */
    private static void handle(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return;
        String[] src = installSource(pm, pkg);
        if (PLAY_STORE.equals(src[0])) {
            // Play Store installs are not scanned.
            return;
        }
        String label;
        try { label = String.valueOf(pm.getApplicationLabel(ai)); }
        catch (Throwable e) { label = pkg; }
        // Prefers the initiating package (known only on API 30+), then the installer, else the
        // empty string; the scanner and the scan screen both receive it.
        String owner = src[1] != null ? src[1] : (src[0] != null ? src[0] : "");
        // Gather the base APK plus every split piece that carries code.
        List<File> parts = new ArrayList<>();
        if (ai.sourceDir != null) parts.add(new File(ai.sourceDir));
        if (ai.splitSourceDirs != null) {
            for (String s : ai.splitSourceDirs) {
                // The size check runs before each add, so with a base APK present at most
                // MAX_SPLITS splits get in: sizes 1 to 4 admit one more, and size 5 stops the
                // loop.
                if (parts.size() > MAX_SPLITS) break;
                File f = new File(s);
                // Split paths that are not regular files, or that hold no dex or native library
                // entry, are left out.
                if (f.isFile() && splitHasCode(f)) parts.add(f);
            }
        }
        // Stops when nothing was gathered or when the first entry, which is the base APK whenever
        // sourceDir was set, is not a regular file.
        if (parts.isEmpty() || !parts.get(0).isFile()) return;

        // Masking with 0x3fffff keeps the id non-negative, in 0..4,194,303. Notice ids base,
        // base+1 and base+2 and PendingIntent request codes base+10 and base+11 all derive from
        // it.
        int base = pkg.hashCode() & 0x3fffff;

        // A single unscanned APK opens the scan screen directly when the
        // overlay permission allows it; otherwise the notification flow runs.
        if (parts.size() == 1 && ApkGuard.overlay(c) && !ApkScanActivity.isAlive()
                && !hasFreshResult(c, parts.get(0))) {
            try {
                Intent open = ApkGuard.scanIntent(c, parts.get(0).getAbsolutePath(),
                        "postinstall", null, null, owner);
                open.putExtra("apk_pkg", pkg);
                c.startActivity(open);
                // Once the screen has started, this thread runs no scan of its own and posts no
                // notification.
                return;
            } catch (Throwable ignored) { /* fall through to notification flow */ }
        }

        // Files are scanned in list order, base first, and the loop stops at the first risky
        // verdict.
        boolean scanned = false;
        ApkScanner.Report risky = null, clean = null;
        File riskyFile = null;
        for (int n = 0; n < parts.size(); n++) {
            File f = parts.get(n);
            // The progress notice appears only before the base file and only when no result for it
            // is cached, so a reused result finishes without a brief flashing notice.
            if (!scanned && n == 0 && !hasFreshResult(c, f)) {
                postChecking(c, base, label);
            }
            ApkScanner.Report r = reuseOrScan(c, f, owner, label);
            scanned = true;
            // A null report means the scan was cancelled or produced nothing, and that file is
            // skipped.
            if (r == null) continue;
            // Only the base file's report drives the quiet outcome; a split can only contribute a
            // risky hit.
            if (n == 0) clean = r;
            if (isRisky(r.verdict)) { risky = r; riskyFile = f; break; }
        }
        // The progress notice, if it was posted, is removed before the outcome is announced.
        cancel(c, base);

        if (!isInstalled(pm, pkg)) return; // uninstalled again meanwhile

        if (risky != null) alertRisky(c, pkg, label, risky, riskyFile, owner, base);
        else if (clean != null) {
            // Any other non-risky verdict, such as INCONCLUSIVE, gets the could-not-fully-check
            // wording instead.
            if ("NO_RED_FLAGS".equals(clean.verdict))
                quiet(c, base + 2, "RATGuard checked " + label, "No red flags found.");
            else
                quiet(c, base + 2, "RATGuard could not fully check " + label,
                        "If you do not trust where this app came from, uninstall it.");
        }
    }

    private static boolean isRisky(String v) {
        return "DANGEROUS".equals(v) || "SUSPICIOUS".equals(v);
    }

    private static boolean isInstalled(PackageManager pm, String pkg) {
        // Any failure, not only a missing name, counts as not installed.
        try { pm.getApplicationInfo(pkg, 0); return true; }
        catch (Throwable e) { return false; }
    }

    /** [installingPackage, initiatingPackage] — either may be null. */
    private static String[] installSource(PackageManager pm, String pkg) {
        // Before API 30 only the installer is known, so the initiator stays null.
        String installer = null, initiator = null;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo si = pm.getInstallSourceInfo(pkg);
                installer = si.getInstallingPackageName();
                initiator = si.getInitiatingPackageName();
            } else {
                installer = pm.getInstallerPackageName(pkg);
            }
        } catch (Throwable ignored) { /* best effort */ }
        return new String[]{installer, initiator};
    }

    /** Split pieces usually hold resources only; scan those that hold code. */
    private static boolean splitHasCode(File f) {
        ZipFile z = null;
        try {
            z = new ZipFile(f);
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                // Entry names are lowercased, so classes.dex and lib/x86/libfoo.SO both count; the
                // zip is closed on every path through the finally block.
                String n = en.nextElement().getName().toLowerCase(Locale.ROOT);
                if (n.endsWith(".dex") || n.endsWith(".so")) return true;
            }
            return false;
        } catch (Throwable e) {
            return false; // unreadable: skip
        } finally {
            if (z != null) try { z.close(); } catch (Throwable ignored) { }
        }
    }

    /**
     * True when a scan result for these bytes already exists, in memory or
     * in the 24h persistent cache.
     */
    private static boolean hasFreshResult(Context c, File f) {
        // Hashes the whole file, and reuseOrScan hashes it again; a null hash counts as no fresh
        // result.
        String sha = ApkGuard.sha256(f);
        if (sha == null) return false;
        return ApkScanActivity.cachedReport(sha) != null
                || ApkGuard.findScan(c, sha, REUSE_MS) != null;
    }

    /** Reuse the cached report for these bytes, else run a fresh scan. */
    private static ApkScanner.Report reuseOrScan(Context c, File f, String owner,
                                                 String label) {
        String sha = ApkGuard.sha256(f);
        if (sha != null) {
            ApkScanner.Report mem = ApkScanActivity.cachedReport(sha);
            // A memory report from a cancelled scan is not reused and falls through to the stored
            // record.
            if (mem != null && !mem.cancelled) return mem;
            JSONObject rec = ApkGuard.findScan(c, sha, REUSE_MS);
            if (rec != null) {
                // A stored record holds only package, label, verdict and score, so the rebuilt
                // report carries no findings; a missing verdict reads as INCONCLUSIVE.
                ApkScanner.Report r = new ApkScanner.Report();
                r.file = f.getName();
                r.sha256 = sha;
                r.pkg = rec.optString("pkg");
                r.label = rec.optString("label");
                r.verdict = rec.optString("verdict", "INCONCLUSIVE");
                r.score = rec.optInt("score");
                return r;
            }
        }
        ApkScanner.Source s = new ApkScanner.Source();
        s.mode = "postinstall";
        s.owner = owner == null ? "" : owner;
        // The background scan shows no UI, so stage, progress and finding callbacks are ignored.
        ApkScanner.Listener silent = new ApkScanner.Listener() {
            public void onStage(int index, String title) { }
            public void onProgress(float fraction, String note) { }
            public void onFinding(ApkScanner.Finding fd) { }
        };
        // Blocks the worker thread until the scanner returns.
        ApkScanner.Report r = new ApkScanner(c, f, s,
                ApkGuard.vtKey(c), silent).scan();
        // Cancelled scans are neither cached nor recorded.
        if (r == null || r.cancelled) return null;
        // Fresh results go to the memory cache, to the persistent store when the hash is
        // non-empty, and to the history, so a later install of the same bytes within REUSE_MS
        // reuses them.
        ApkScanActivity.putReport(r);
        if (r.sha256 != null && !r.sha256.isEmpty()) {
            ApkGuard.rememberScan(c, r.sha256, r.pkg, r.label, r.verdict, r.score);
        }
        // History falls back to the installed app's label when the scanner found none.
        ApkGuard.addHistory(c, r.label != null && !r.label.isEmpty() ? r.label : label,
                r.pkg, r.verdict, r.score);
        return r;
    }

    // ---- Notifications --------------------------------------------------

    private static NotificationManager nm(Context c) {
        NotificationManager m = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26+. Creating a channel that already exists is allowed, so
        // both are re-registered on every post.
        if (m != null && Build.VERSION.SDK_INT >= 26) {
            m.createNotificationChannel(new NotificationChannel("apk_guard_alert",
                    "APK safety alerts", NotificationManager.IMPORTANCE_HIGH));
            m.createNotificationChannel(new NotificationChannel(CH_OK,
                    "Install check results", NotificationManager.IMPORTANCE_LOW));
        }
        return m;
    }

    private static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);
    }

    /**
     * Cancelling needs no channel, so this skips nm and its channel setup.
     */
    private static void cancel(Context c, int base) {
        try {
            NotificationManager m = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m != null) m.cancel(base);
        } catch (Throwable ignored) { }
    }

    private static void postChecking(Context c, int base, String label) {
        try {
            NotificationManager m = nm(c);
            if (m == null) return;
            Notification.Builder b = builder(c, CH_OK);
            // An indeterminate bar; setOnlyAlertOnce keeps re-posts under the same id silent.
            b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle("RATGuard is checking " + label)
                    .setContentText("This takes about a minute.")
                    .setProgress(0, 0, true)
                    .setOnlyAlertOnce(true);
            m.notify(base, b.build());
        } catch (Throwable ignored) { }
    }

    private static void quiet(Context c, int id, String title, String text) {
        try {
            NotificationManager m = nm(c);
            if (m == null) return;
            Notification.Builder b = builder(c, CH_OK);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
            // Auto-dismisses after 2 * 60 * 1000 = 120,000 ms on API 26+; older versions keep the
            // notice until it is tapped or swiped.
            if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(2 * 60 * 1000L);
            m.notify(id, b.build());
        } catch (Throwable ignored) { }
    }

    private static void alertRisky(Context c, String pkg, String label,
                                   ApkScanner.Report r, File file, String owner, int base) {
        try {
            NotificationManager m = nm(c);
            if (m == null) return;
            // API 31+ demands an explicit mutability flag. The distinct request codes base+10 and
            // base+11 stop FLAG_UPDATE_CURRENT from merging the open and uninstall intents into
            // one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent open = ApkGuard.scanIntent(c, file.getAbsolutePath(),
                    "postinstall", null, null, owner);
            open.putExtra("apk_pkg", pkg);
            PendingIntent piOpen = PendingIntent.getActivity(c, base + 10, open, flags);
            PendingIntent piUninstall = PendingIntent.getActivity(c, base + 11,
                    ApkGuard.uninstallIntent(pkg), flags);

            // Only DANGEROUS gets the stronger wording; SUSPICIOUS, the other risky verdict, gets
            // the milder one.
            boolean danger = "DANGEROUS".equals(r.verdict);
            String title = (danger ? "Dangerous app installed: " : "Risky app installed: ") + label;
            String text = danger
                    ? "RATGuard found serious warning signs (like remote-access malware). Uninstall it now."
                    : "RATGuard found warning signs in this app. Uninstall it unless you fully trust it.";

            Notification.Builder b = builder(c, "apk_guard_alert");
            b.setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(piOpen)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setFullScreenIntent(piOpen, true) // full-window takeover where allowed
                    .addAction(android.R.drawable.ic_menu_delete,
                            "Uninstall now", piUninstall);
            // Posted under base+1, apart from the progress notice at base that was cancelled
            // earlier.
            m.notify(base + 1, b.build());
        } catch (Throwable ignored) { }
        // With overlay permission, open the scan screen directly unless it
        // is already showing.
        try {
            if (ApkGuard.overlay(c) && !ApkScanActivity.isAlive()) {
                Intent open = ApkGuard.scanIntent(c, file.getAbsolutePath(),
                        "postinstall", null, null, owner);
                open.putExtra("apk_pkg", pkg);
                c.startActivity(open);
            }
        } catch (Throwable ignored) { }
    }
}
