/*
 * Runs a foreground service that watches decoy files for reads, content changes, deletions and
 * renames, and watches for suspicious new files beside them, turning these into incident records.
 * It starts only while the store's armed flag is set. The first start creates one HandlerThread,
 * and its Handler runs every file event, content check, timer and re-arm, so lastRead,
 * pendingVerify and the rename fields are used only on that thread. FileObserver callbacks post to
 * handle, which sorts each event and passes findings to record. record stores the incident,
 * refreshes the ongoing notification and may schedule a re-arm. A verification pass, a canary poll
 * and a one-time read self-test run as delayed posts on the same handler.
 */
package com.renritec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoneypotService extends Service {

    /**
     * Channel id for the ongoing notification, created with minimum importance in buildOngoing.
     */
    private static final String CH_MON = "cs_honeypot_monitor";
    /**
     * The same id is passed to startForeground and to every notify call, so updateOngoing replaces
     * the foreground notification instead of adding a new one.
     */
    private static final int NOTIF_ID = 18512;
    /**
     * 10 × 60 × 1000 = 600000 ms between full verification passes.
     */
    private static final long PERIODIC_MS = 10 * 60 * 1000L;

    /**
     * Set by the first onStartCommand and cleared in onDestroy; startObservers checks it on the
     * watch thread, so it is volatile.
     */
    static volatile boolean running = false;

    // reads, writes, renames, creations and deletions inside a decoy folder
    private static final int MASK = FileObserver.ACCESS | FileObserver.MODIFY | FileObserver.CLOSE_WRITE
            | FileObserver.CLOSE_NOWRITE | FileObserver.OPEN | FileObserver.MOVED_FROM
            | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE;
    // an event counts as a read when it is ACCESS, OPEN or a close without writing
    private static final int READ_MASK = FileObserver.ACCESS | FileObserver.CLOSE_NOWRITE | FileObserver.OPEN;

    // known ransomware extensions appended to encrypted files
    private static final String[] RANSOM_EXT = {
            ".locked", ".lock", ".enc", ".encrypted", ".crypt", ".crypto",
            ".zepto", ".cerber", ".wncry", ".ryk", ".akira", ".lockbit",
            ".babyk", ".hive", ".royal", ".blackcat", ".djvu", ".conti",
            ".medusa", ".basta" };

    /**
     * Lets the static runSelfTest reach the live service's handler; it is null whenever the
     * service is not running.
     */
    private static volatile HoneypotService instance = null;
    /**
     * Deadline in epoch ms. Until then, a read of the decoy named by selfTestId counts as the
     * self-test's own read; 0 closes the window.
     */
    private static volatile long selfTestUntil = 0;
    private static volatile String selfTestId = "";

    /**
     * Watch thread created on first start; its looper drives h, and onDestroy quits it.
     */
    private HandlerThread ht;
    private Handler h;
    /**
     * One observer per distinct decoy folder, changed only inside the synchronized start and stop
     * methods.
     */
    private final List<FileObserver> observers = new ArrayList<>();
    /**
     * Decoy id to the time of its last recorded or self-test read, used by the read throttle in
     * handle.
     */
    private final Map<String, Long> lastRead = new HashMap<>();
    /**
     * Decoy id to its pending delayed content check, so a newer write can cancel the older check.
     */
    private final Map<String, Runnable> pendingVerify = new HashMap<>();
    /**
     * Time of the last non-READ record; handleForeign treats new near-decoy names within 120000 ms
     * of it as suspicious.
     */
    private long lastTamperAt = 0;

    // rename is reported as two events (FROM then TO) - pair them
    private String renameFromId = null;
    /**
     * Folder of the last MOVED_FROM. A MOVED_TO in this same folder within 3000 ms of renameFromAt
     * is taken as the decoy's new name.
     */
    private String renameDir = null;
    private long renameFromAt = 0;

    /* --------------------------- lifecycle --------------------------- */

    static void ensure(Context c) {
        // Does nothing while disarmed. From API 26 a background start must use
        // startForegroundService, and startForeground is then called at the top of onStartCommand.
        // Any exception from starting is swallowed.
        try {
            if (!HoneypotStore.armed(c)) return;
            Intent i = new Intent(c, HoneypotService.class);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    static void stop(Context c) {
        try {
            c.stopService(new Intent(c, HoneypotService.class));
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the armed check so the foreground requirement of startForegroundService is
        // met even when the service stops itself right away.
        startForegroundCompat();
        if (!HoneypotStore.armed(this)) { stopSelf(); return START_NOT_STICKY; }
        // Only the first start builds the thread and timers; later starts, while running is true,
        // only rebuild the observers on the watch thread.
        if (!running) {
            running = true;
            instance = this;
            ht = new HandlerThread("honeypot-watch");
            ht.start();
            h = new Handler(ht.getLooper());
            startObservers();
            // First runs: startup check after 1500 ms, canary after 4000 ms, self-test after 9000
            // ms and the periodic check after 600000 ms. periodic and canaryTick reschedule
            // themselves.
            h.postDelayed(startupCheck, 1500);
            h.postDelayed(periodic, PERIODIC_MS);
            h.postDelayed(autoSelfTest, 9000);
            h.postDelayed(canaryTick, 4000);
        } else if (h != null) {
            // re-arm or new decoys → rebuild watchers immediately
            h.post(new Runnable() {
                @Override public void run() {
                    stopObservers();
                    startObservers();
                    updateOngoing();
                }
            });
        }
        // Sticky, so the system may restart the service after killing it; the armed check above
        // then stops it if the user has disarmed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before stopObservers so a rebuild racing on the watch thread returns early
        // instead of adding new observers.
        running = false;
        instance = null;
        try {
            stopObservers();
            // Drops every pending post, including the self-rescheduling timers, content checks and
            // re-arms, before the thread quits.
            if (h != null) h.removeCallbacksAndMessages(null);
            if (ht != null) ht.quitSafely();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /* --------------------------- watchers --------------------------- */

    // Synchronized with stopObservers: a rebuild on the watch thread may meet onDestroy's stop on
    // the main thread, and nothing is watched once the service is no longer running.
    private synchronized void startObservers() {
        if (!running) return;
        // one observer per decoy folder (FileObserver does not recurse)
        Set<String> folders = new HashSet<>();
        JSONArray decoys = HoneypotStore.decoys(this);
        for (int i = 0; i < decoys.length(); i++) {
            // The set collapses decoys that share a folder into one observer.
            folders.add(decoys.optJSONObject(i).optString("folder"));
        }
        for (final String folder : folders) {
            File dir = HoneypotEngine.dirOf(folder);
            FileObserver fo = new FileObserver(dir.getAbsolutePath(), MASK) {
                @Override
                public void onEvent(int event, final String path) {
                    // Events with no file name, which concern the watched folder itself, are
                    // ignored, as are events before the handler exists.
                    if (path == null || h == null) return;
                    // Masking with ALL_EVENTS strips flag bits such as the directory flag, so the
                    // equality tests in handle compare against single event constants.
                    final int ev = event & FileObserver.ALL_EVENTS;
                    // Work moves to the watch thread so every decision and its state stays on one
                    // thread.
                    h.post(new Runnable() {
                        @Override public void run() { handle(folder, ev, path); }
                    });
                }
            };
            fo.startWatching();
            observers.add(fo);
        }
    }

    private synchronized void stopObservers() {
        for (FileObserver o : observers) {
            try { o.stopWatching(); } catch (Exception ignored) {}
        }
        observers.clear();
    }

    /**
     * Linear scan matching both folder and name; the first match wins, and null sends the event to
     * handleForeign.
     */
    private JSONObject findDecoy(String folder, String name) {
        JSONArray decoys = HoneypotStore.decoys(this);
        for (int i = 0; i < decoys.length(); i++) {
            JSONObject d = decoys.optJSONObject(i);
            if (d == null) continue;
            if (folder.equals(d.optString("folder")) && name.equals(d.optString("name"))) {
                return d;
            }
        }
        return null;
    }

    /* --------------------------- event logic --------------------------- */

    private void handle(String folder, int ev, String name) {
        long now = System.currentTimeMillis();
        JSONObject d = findDecoy(folder, name);

        if (d == null) { handleForeign(folder, ev, name, now); return; }

        String id = d.optString("id");
        // A read must carry a read bit and no write bit, so CLOSE_WRITE never counts as a read
        // even when other bits are set.
        boolean readish = (ev & READ_MASK) != 0 && (ev & (FileObserver.MODIFY | FileObserver.CLOSE_WRITE)) == 0;

        // reads caused by the self-test are the test itself, not a threat; the read's later
        // ACCESS and CLOSE events fall in the throttle below
        if (readish && now < selfTestUntil && id.equals(selfTestId)) {
            // The self-test saw its read: the status becomes verified, and clearing the deadline
            // makes later reads of this decoy count as real.
            HoneypotStore.sp(this).edit()
                    .putString("rd_status", "verified").putLong("rd_time", now).apply();
            selfTestUntil = 0;
            lastRead.put(id, now);
            return;
        }
        // our own checksum reads come from our own process — ignore
        if (HoneypotEngine.isInternal()) return;
        // A decoy whose state is anything but intact (a missing state counts as intact) raises no
        // more incidents until it is intact again.
        if (!"intact".equals(d.optString("state", "intact"))) return;

        if (readish) {
            Long lr = lastRead.get(id);
            // Per-decoy throttle. An OPEN within 2000 ms of the last recorded read is dropped, and
            // other reads within 6000 ms are dropped. lastRead only moves when a read is recorded
            // or is the self-test's, so with a read at 0, an ACCESS at 4000 is dropped and one at
            // 7000 is recorded.
            long gap = (ev == FileObserver.OPEN) ? 2000 : 6000;
            if (lr != null && now - lr < gap) return;
            lastRead.put(id, now);
            record(d, "READ", "opened", now);
        } else if (ev == FileObserver.MODIFY || ev == FileObserver.CLOSE_WRITE) {
            scheduleContentCheck(d);   // debounce: only alert on REAL change
        } else if (ev == FileObserver.DELETE) {
            record(d, "DELETED", "file removed", now);
        } else if (ev == FileObserver.MOVED_FROM) {
            // The MOVED_FROM is remembered so handleForeign can pair it with the MOVED_TO that
            // gives the new name.
            renameFromId = id;
            renameDir = folder;
            renameFromAt = now;
            record(d, "RENAMED", "renamed or moved away", now);
        }
    }

    /**
     * Debounces writes: each call cancels the decoy's pending check and posts a new one 1200 ms
     * out. Writes at 0, 500 and 1000 ms lead to one check at 2200 ms.
     */
    private void scheduleContentCheck(final JSONObject d) {
        final String id = d.optString("id");
        Runnable old = pendingVerify.get(id);
        if (old != null && h != null) h.removeCallbacks(old);
        Runnable r = new Runnable() {
            @Override public void run() {
                pendingVerify.remove(id);
                // re-read the decoy's latest state before judging
                try {
                    // The decoy is looked up again by id, because its state or hash may have
                    // changed while the check waited.
                    JSONObject fresh = HoneypotEngine.findById(HoneypotStore.decoys(HoneypotService.this), id);
                    if (fresh == null) return;
                    if (!"intact".equals(fresh.optString("state", "intact"))) return;
                    // Pairs with the isInternal check in handle, so the events caused by hashing
                    // the file here are not taken as outside reads.
                    HoneypotEngine.markInternal(1200);
                    File f = HoneypotEngine.fileOf(fresh);
                    // A missing file gives no MODIFIED here; removal is reported through the
                    // DELETE event instead.
                    if (!f.isFile()) return;
                    // Only a SHA-256 that differs from the stored hash counts, so a write that
                    // leaves the bytes the same stays silent. The detail shows the stored size
                    // against the current length.
                    if (!fresh.optString("hash").equals(HoneypotEngine.sha256(f))) {
                        record(fresh, "MODIFIED",
                                "content changed (" + fresh.optLong("size") + " to " + f.length() + " bytes)",
                                System.currentTimeMillis());
                    }
                } catch (Exception ignored) {}
            }
        };
        pendingVerify.put(id, r);
        if (h != null) h.postDelayed(r, 1200);
    }

    private void handleForeign(String folder, int ev, String name, long now) {
        // only additions and renames-in are interesting for an *unknown* name
        if (ev != FileObserver.CREATE && ev != FileObserver.MOVED_TO) return;
        if (HoneypotEngine.isInternal()) return;

        // rename INTO the folder where a decoy just left: attach the new name to that incident
        if (ev == FileObserver.MOVED_TO && renameFromId != null
                && folder.equals(renameDir) && now - renameFromAt < 3000) {
            HoneypotIncidents.annotateRename(this, renameFromId, name);
            renameFromId = null;
            // A harmless new name stops here. A ransom-looking one still goes on to be recorded as
            // FOREIGN.
            if (!ransomName(name)) return;
        }

        boolean nearDecoy = false;
        JSONArray decoys = HoneypotStore.decoys(this);
        for (int i = 0; i < decoys.length(); i++) {
            String dn = decoys.optJSONObject(i).optString("name");
            // The new name must strictly extend a decoy name: for decoy "report.docx",
            // "report.docx.akira" matches but "report.docx" itself does not.
            if (name.startsWith(dn) && name.length() > dn.length()) { nearDecoy = true; break; }
        }

        // a foreign file counts when it looks like ransomware or appears right after decoy tampering
        if (ransomName(name) || (nearDecoy && now - lastTamperAt < 120000)) {
            // Recorded with no decoy, so record schedules no re-arm for it.
            record(null, "FOREIGN", name, now);
        }
    }

    private static boolean ransomName(String name) {
        // Locale.US keeps lowercasing independent of the device locale, such as Turkish dotless i.
        // The checks are suffix tests for extensions and substring tests for ransom-note names.
        String n = name.toLowerCase(Locale.US);
        for (String e : RANSOM_EXT) if (n.endsWith(e)) return true;
        return n.contains("how_to_decrypt") || n.contains("restore_files")
                || n.contains("readme_decrypt") || n.contains("decrypt_instruction")
                || n.contains("recover_your_files");
    }

    /* --------------------------- records --------------------------- */

    private void record(JSONObject d, String kind, String detail, long t) {
        // FOREIGN, MODIFIED, DELETED and RENAMED all move lastTamperAt; reads never do.
        if (!"READ".equals(kind)) lastTamperAt = t;
        HoneypotIncidents.record(this, d, kind, detail, t);
        updateOngoing();
        // auto re-arm so one tamper does not blind the watcher afterwards
        if (d != null && !"READ".equals(kind) && HoneypotStore.autoRearm(this) && h != null) {
            final String did = d.optString("id");
            // Each non-READ decoy record schedules its own re-arm 5000 ms later; onDestroy drops
            // any still pending.
            h.postDelayed(new Runnable() {
                @Override public void run() {
                    HoneypotEngine.rearm(HoneypotService.this, did);
                    updateOngoing();
                }
            }, 5000);
        }
    }

    /* --------------------------- misc --------------------------- */

    static void runSelfTest(final Context c) {
        // Needs the live service's handler; it always tests the first stored decoy.
        HoneypotService s = instance;
        if (s == null || s.h == null) return;
        JSONArray decoys = HoneypotStore.decoys(c);
        JSONObject d = decoys.length() > 0 ? decoys.optJSONObject(0) : null;
        if (d == null) return;
        selfTestId = d.optString("id");
        // The read starts 500 ms from now, so the 5500 ms window leaves time for its event to
        // reach handle.
        selfTestUntil = System.currentTimeMillis() + 5500;
        HoneypotStore.sp(c).edit().putString("rd_status", "testing").apply();
        // Opens the decoy and reads one byte on a separate thread, so the watched folder sees an
        // ordinary open and read.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Thread.sleep(500);
                    FileInputStream in = new FileInputStream(HoneypotEngine.fileOf(d));
                    try { in.read(); } finally { in.close(); }
                } catch (Exception ignored) {}
            }
        }).start();
        // no read seen → tell the user honestly instead of silence
        s.h.postDelayed(new Runnable() {
            @Override public void run() {
                // Still testing after 6000 ms means handle never saw the read, so the status
                // becomes unsupported.
                if ("testing".equals(HoneypotStore.sp(c).getString("rd_status", "")))
                    HoneypotStore.sp(c).edit().putString("rd_status", "unsupported")
                            .putLong("rd_time", System.currentTimeMillis()).apply();
                // Closes the window in every outcome.
                selfTestUntil = 0;
            }
        }, 6000);
    }

    private final Runnable startupCheck = new Runnable() {
        @Override public void run() {
            // catches tampering that happened while the service was down
            HoneypotEngine.verify(HoneypotService.this, true);
            updateOngoing();
        }
    };

    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            HoneypotEngine.verify(HoneypotService.this, true);
            updateOngoing();
            // Reschedules itself after each pass; the handler check lets the chain end once the
            // handler is gone.
            if (h != null) h.postDelayed(this, PERIODIC_MS);
        }
    };

    private final Runnable canaryTick = new Runnable() {
        @Override public void run() {
            try {
                // The poll runs only when the canary is set up, but the tick reschedules every
                // POLL_MS either way, and exceptions are swallowed so the loop keeps going.
                if (HoneypotCanary.configured(HoneypotService.this)) {
                    HoneypotCanary.register(HoneypotService.this, false);
                    HoneypotCanary.poll(HoneypotService.this);
                    updateOngoing();
                }
            } catch (Exception ignored) {}
            if (h != null) h.postDelayed(this, HoneypotCanary.POLL_MS);
        }
    };

    private final Runnable autoSelfTest = new Runnable() {
        @Override public void run() {
            // once early on, so the user knows whether reads are detectable
            if (HoneypotStore.sp(HoneypotService.this).getString("rd_status", "").isEmpty()) {
                runSelfTest(HoneypotService.this);
            }
        }
    };

    /* --------------------------- notification --------------------------- */

    private void startForegroundCompat() {
        try {
            Notification n = buildOngoing();
            // From API 34 a foreground service must name a type; failures are swallowed so a start
            // that cannot go foreground does not crash.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception ignored) {}
    }

    private Notification buildOngoing() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset it, so calling this on each
        // rebuild is harmless.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CH_MON, "Honeypot monitor", NotificationManager.IMPORTANCE_MIN));
        }
        int n = HoneypotStore.decoys(this).length();
        int open = HoneypotStore.unresolvedAlerts(this);
        // With 3 decoys and 1 open alert the text reads "Watching 3 decoy files in real time  |  1
        // alert to review"; with 0 alerts the second part is left out.
        String text = "Watching " + n + " decoy file" + (n == 1 ? "" : "s") + " in real time"
                + (open > 0 ? "  |  " + open + " alert" + (open == 1 ? "" : "s") + " to review" : "");
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("open_honeypot", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extra on the existing PendingIntent, and
        // FLAG_IMMUTABLE is added where the API supports it.
        PendingIntent pi = PendingIntent.getActivity(this, 3003, i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH_MON) : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
         .setContentTitle("Honeypot is armed")
         .setContentText(text)
         .setContentIntent(pi)
         .setOngoing(true);
        return b.build();
    }

    private void updateOngoing() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reposting under NOTIF_ID replaces the foreground notification with current counts.
            if (nm != null) nm.notify(NOTIF_ID, buildOngoing());
        } catch (Exception ignored) {}
    }
}
