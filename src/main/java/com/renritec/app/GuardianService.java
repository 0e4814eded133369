/*
 * Runs as a foreground service that, while the "enabled" preference is true, registers receivers
 * for phone-state changes and package installs and drives a repeating tick on the main looper.
 * Each tick calls GuardianAlert's heartbeat and checks, then reads the usage events since lastLook
 * and reacts to each app that came to the foreground. lastLook is the only state carried between
 * ticks: it is set when the receivers are registered and moved to the current time on every look,
 * so each stretch of events is read once. onDestroy unregisters both receivers, stops the tick and
 * nulls the receivers.
 */
package com.renritec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

/**
 * Guardian Alert's foreground service. It hands phone-state and package-added broadcasts to
 * GuardianAlert and every 10 s writes the heartbeat, runs the long-call, idle and protection
 * checks and looks at which apps came to the foreground since its last look.
 */
public class GuardianService extends Service {

    private static final String CH = "guardian_watch";
    private static final int NOTIF_ID = 7410;
    // Well inside the 25 s that serviceAlive allows between heartbeats.
    private static final long TICK_MS = 10_000;

    /**
     * Bound to the main looper, so tick runs on the main thread, the same thread that delivers
     * broadcasts to receivers registered without a handler.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private BroadcastReceiver phone, packages;
    /**
     * Start of the next usage-event window; foregroundApps reads from here to now and then moves
     * it to now.
     */
    private long lastLook;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the enabled check, so the notification is posted even on the path
        // that stops at once.
        startForegroundCompat();
        // Disabled: stop, and return START_NOT_STICKY so the system does not recreate the service.
        if (!GuardianAlert.sp(this).getBoolean("enabled", false)) { stopSelf(); return START_NOT_STICKY; }
        // The null check keeps repeated starts from registering twice.
        if (phone == null) {
            // Runs once per service instance, not once per start command, because it sits inside
            // the null check.
            GuardianAlert.onServiceStart(this);
            lastLook = System.currentTimeMillis();
            phone = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    GuardianAlert.onPhoneState(c, i.getStringExtra(TelephonyManager.EXTRA_STATE),
                            i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                }
            };
            packages = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Without a data URI there is no package name to report.
                    if (i.getData() == null) return;
                    // For the URI "package:com.example.app" the scheme-specific part is
                    // "com.example.app".
                    String pkg = i.getData().getSchemeSpecificPart();
                    // True when an existing app is updated rather than newly installed.
                    boolean replacing = i.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    GuardianAlert.onPackageAdded(c, pkg, replacing);
                    // onPackageAdded leaves installs during an unknown call to this emergency.
                    if (!replacing && GuardianAlert.active(c))
                        GuardianAlert.fire(c, 3, "New app installed during an unknown call: " + pkg);
                }
            };
            IntentFilter pf = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // An intent that carries data only matches a filter that names its scheme, so without
            // "package" this filter would receive no package-added broadcasts.
            pf.addDataScheme("package");
            // A registration failure is swallowed; the tick below is still posted, so the periodic
            // checks run without the receivers.
            try {
                registerReceiver(phone, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                registerReceiver(packages, pf);
            } catch (Exception ignored) {}
            // post, not postDelayed, so the first check runs right away instead of after 10 s.
            h.post(tick);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // tick re-posts itself at its end, so removing the pending post ends the loop.
        h.removeCallbacks(tick);
        // unregisterReceiver throws for a receiver that was never registered, such as after the
        // disabled path, so each call is guarded on its own.
        try { unregisterReceiver(phone); } catch (Exception ignored) {}
        try { unregisterReceiver(packages); } catch (Exception ignored) {}
        phone = packages = null;
        super.onDestroy();
    }

    /**
     * The heartbeat goes first, so it is written even when a later check throws; one exception
     * skips the rest of that tick, is logged, and the repost below still runs.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Context c = GuardianService.this;
            try {
                GuardianAlert.heartbeat(c);
                GuardianAlert.checkLongCall(c);
                GuardianAlert.checkIdle(c);
                GuardianAlert.checkProtection(c);
                foregroundApps(c);
            } catch (Exception e) { GuardianAlert.log(c, 0, "Guardian check error: " + e); }
            h.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Every app that came to the foreground since the last look, oldest first. A payment app
     * during an unknown call is level 2, a remote-control app level 3; other calls get the
     * known-call check instead.
     */
    private void foregroundApps(Context c) {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents ev = usm.queryEvents(lastLook, now);
        // Moved forward before the events are read, so if reading throws, that window is not read
        // again on the next tick.
        lastLook = now;
        // One Event object is reused; getNextEvent overwrites it each time.
        UsageEvents.Event e = new UsageEvents.Event();
        while (ev != null && ev.getNextEvent(e)) {
            if (e.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) continue;
            String pkg = e.getPackageName();
            if (GuardianAlert.countsAsUse(pkg)) GuardianAlert.markUsed(c);
            // active is read again at 116, after onWindowOpened has run for the same package.
            if (!GuardianAlert.active(c)) GuardianAlert.onAppDuringKnownCall(c, pkg);
            GuardianAlert.onWindowOpened(c, pkg, e.getClassName());
            if (!GuardianAlert.active(c)) continue;
            // PAY is checked first, so a package in both sets raises only the level-2 alert.
            if (GuardianAlert.PAY.contains(pkg))
                GuardianAlert.fire(c, 2, "Payment app opened during an unknown call.");
            else if (GuardianAlert.REMOTE.contains(pkg))
                GuardianAlert.fire(c, 3, "Remote-control app opened during an unknown call.");
        }
    }

    /**
     * Any exception is swallowed, so a failure to go foreground leaves no trace.
     */
    private void startForegroundCompat() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; IMPORTANCE_MIN keeps the ongoing
            // notice as low as a channel allows.
            if (Build.VERSION.SDK_INT >= 26 && nm != null)
                nm.createNotificationChannel(new NotificationChannel(CH, "Guardian Alert",
                        NotificationManager.IMPORTANCE_MIN));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            Notification n = b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle("Guardian Alert is on")
                    .setContentText("Watching unknown calls for scams")
                    .setOngoing(true).build();
            // From API 34 startForeground takes a foreground-service type; this one declares
            // special use.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTIF_ID, n);
        } catch (Exception ignored) {}
    }
}
