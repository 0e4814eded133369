/*
 * Robolectric tests that drive the decoy-file honeypot through MainActivity's "HoneypotAndroid"
 * bridge and parse each JSON string it returns. Each test arms three decoys on external storage
 * and tampers with them by overwriting or deleting. It then triggers a check through verifyNow,
 * the scheduled alarm or a HoneypotService instance, and asserts the incident's severity, verdict
 * and attribution, the decoy states and the alert notifications. setUp clears static state in
 * HoneypotIncidents, HoneypotEngine and HoneypotService before every test. Usage-stats and
 * package-manager shadows put apps on screen so attribution has suspects to score.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoneypotTest {
    private Application app;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        // in-memory state of earlier tests in this class loader
        set(HoneypotIncidents.class, "cur", null);
        set(HoneypotEngine.class, "internalUntil", 0L);
        // Cleared along with the other statics so a flag left by an earlier test's service does
        // not carry into this one.
        HoneypotService.running = false;
        app = RuntimeEnvironment.getApplication();
        // Granted so that the alert and review notifications these tests read back can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Launches MainActivity as the launcher would; setup() takes it through create, start and
        // resume, and every bridge call below runs against this instance.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView w = a.findViewById(a.getResources().getIdentifier("webView", "id", a.getPackageName()));
        screen = a;
    }

    /**
     * Writes a static field, private ones included; the null receiver only works for static fields
     * and throws NullPointerException for an instance field.
     */
    private static void set(Class<?> c, String f, Object v) throws Exception {
        Field x = c.getDeclaredField(f);
        x.setAccessible(true);
        x.set(null, v);
    }

    /**
     * Reads a field declared directly on the object's runtime class; an inherited field is not
     * found and getDeclaredField throws NoSuchFieldException.
     */
    private static Object get(Object o, String f) throws Exception {
        Field x = o.getClass().getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }

    /**
     * Invokes the named bridge method with the given arguments; a reply that is not a JSON object
     * throws JSONException and fails the test.
     */
    private JSONObject call(String name, Object... args) throws Exception {
        return new JSONObject((String) Ui.call(screen, "HoneypotAndroid", name, args));
    }

    /**
     * Arms the honeypot and fails with the full reply as message unless "ok" is true; most tests
     * start from the returned decoy list.
     */
    private JSONArray armedDecoys() throws Exception {
        JSONObject r = call("arm");
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r.getJSONArray("decoys");
    }

    /**
     * optJSONObject gives null for an index past the end, which is what HoneypotEngine.fileOf then
     * receives.
     */
    private static File file(JSONArray decoys, int i) {
        return HoneypotEngine.fileOf(decoys.optJSONObject(i));
    }

    /**
     * BigInteger with signum 1 reads the digest as unsigned, and %064x restores leading zeros it
     * drops: a digest starting with byte 0x0f would otherwise print as 63 hex digits.
     */
    private static String sha256(File f) throws Exception {
        return String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))));
    }

    /**
     * Truncates and rewrites the file, so its content and hash change while it still exists, which
     * is what separates a "modified" decoy from a "deleted" one.
     */
    private static void overwrite(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes("UTF-8")); }
    }

    /**
     * Returns the first notification in the shadow's list on the CH_ALERT channel, or null when
     * none has been posted.
     */
    private Notification lastAlert() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : all) if (HoneypotIncidents.CH_ALERT.equals(n.getChannelId())) return n;
        return null;
    }

    /**
     * Treats element 0 of the getState incident list as the newest; null when the list is empty.
     */
    private JSONObject newestIncident() throws Exception {
        JSONArray inc = call("getState").getJSONArray("incidents");
        return inc.length() > 0 ? inc.getJSONObject(0) : null;
    }

    @Test
    public void armingWritesDecoysAndStartsTheWatcher() throws Exception {
        JSONArray d = armedDecoys();
        assertEquals(3, d.length());
        for (int i = 0; i < d.length(); i++) {
            JSONObject x = d.getJSONObject(i);
            File f = file(d, i);
            assertTrue(f.getPath(), f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
            assertEquals(x.getString("hash"), sha256(f));
            assertEquals("intact", x.getString("state"));
            assertFalse(x.getString("code").isEmpty());
        }
        assertTrue(call("getState").getBoolean("armed"));
        // Drains every recorded service start, since other services may have been started too, and
        // passes if any of them targets HoneypotService.
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= HoneypotService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void alarmReceiverReportsAModifiedDecoy() throws Exception {
        JSONArray d = armedDecoys();
        // With auto re-arm off the overwritten decoy is not rewritten, so getState can still
        // report it as "modified" afterwards.
        call("setAutoRearm", false);
        overwrite(file(d, 0), "changed");
        // the alarm MainActivity scheduled, sent as the system would
        android.app.AlarmManager am = app.getSystemService(android.app.AlarmManager.class);
        // Fires the PendingIntent of the next scheduled alarm directly, then idles the main looper
        // so its delivery runs.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 50 ms, about 5 s, for the alert rather than asserting right
        // after idle().
        for (int i = 0; i < 100 && lastAlert() == null; i++) Thread.sleep(50);
        JSONObject inc = newestIncident();
        assertEquals("high", inc.getString("severity"));
        assertEquals("Decoy file modified", inc.getString("verdict"));
        assertEquals("modified", call("getState").getJSONArray("decoys").getJSONObject(0).getString("state"));
        assertEquals("High risk: Decoy file modified",
                lastAlert().extras.getString(Notification.EXTRA_TITLE));

        // A link review notice posted after it keeps its own tap target, and leaves the alert's alone.
        MainActivity.showReviewNotification("http://example.org", "Not encrypted");
        // Picks the review notice out by its title and keeps the Intent its tap would send.
        Intent review = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("Link needs review".equals(n.extras.getString(Notification.EXTRA_TITLE))) review = shadowOf(n.contentIntent).getSavedIntent();
        Intent alert = shadowOf(lastAlert().contentIntent).getSavedIntent();
        // Each tap intent carries only its own extra, so posting the review notice did not change
        // the alert's extras.
        assertTrue(alert.hasExtra("open_honeypot") && !alert.hasExtra("open_link_shield"));
        assertTrue(review.hasExtra("open_link_shield") && !review.hasExtra("open_honeypot"));
    }

    @Test
    public void threeDeletedDecoysAreCriticalThenResolvedAndCleared() throws Exception {
        JSONArray d = armedDecoys();
        // Deleting all three decoys before one check is what produces the critical ransomware-like
        // verdict.
        for (int i = 0; i < 3; i++) assertTrue(file(d, i).delete());
        JSONObject inc = call("verifyNow").getJSONArray("incidents").getJSONObject(0);
        assertEquals("critical", inc.getString("severity"));
        assertEquals("Critical: Ransomware-like activity",
                lastAlert().extras.getString(Notification.EXTRA_TITLE));
        // auto re-arm (on by default) put the decoys back
        for (int i = 0; i < 3; i++) assertTrue(file(d, i).isFile());

        // resolve takes the incident id and answers with the updated state, whose unresolved count
        // drops to 0.
        JSONObject s = call("resolve", inc.getString("id"));
        assertTrue(s.getJSONArray("incidents").getJSONObject(0).getBoolean("resolved"));
        assertEquals(0, s.getInt("unresolved"));
        assertEquals(0, call("clearHistory").getJSONArray("incidents").length());
    }

    /** Grants usage access and puts pkg on screen 5 s ago. */
    private void onScreen(String pkg, String label) {
        // Allows the usage-stats app-op for this app's own uid and package so it may query
        // UsageStatsManager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // Installed with a label so the suspect can be shown by name; calling this twice puts both
        // packages in the usage history.
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis() - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void trustedAppIsNotNamedAsSuspect() throws Exception {
        onScreen("com.example.trusted", "Notes");
        onScreen("com.example.grabber", "Flashlight");
        JSONArray d = armedDecoys();
        // Trust is set after both apps are on screen, so the check below has to exclude "Notes"
        // from the suspects by its trusted flag.
        call("setTrusted", "com.example.trusted", true);
        overwrite(file(d, 1), "changed");
        JSONArray sus = call("verifyNow").getJSONArray("incidents").getJSONObject(0)
                .getJSONObject("attribution").getJSONArray("suspects");
        assertEquals(1, sus.length());
        assertEquals("com.example.grabber", sus.getJSONObject(0).getString("pkg"));
    }

    @Test
    public void watcherServiceReArmsATamperedDecoySelfTestsAndStopsOnDisarm() throws Exception {
        JSONArray d = armedDecoys();
        // Runs the watcher service in-process: create, then startCommand with flags 0 and start id
        // 1.
        org.robolectric.android.controller.ServiceController<HoneypotService> sc =
                Robolectric.buildService(HoneypotService.class).create().startCommand(0, 1);
        try {
            // past the start-up check and the arming writes, which the watcher ignores
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            // Waits up to about 5 s while HoneypotEngine still reports its own file activity, so
            // the deletion below is not skipped as internal.
            for (int i = 0; i < 100 && HoneypotEngine.isInternal(); i++) Thread.sleep(50);
            File f = file(d, 2);
            assertTrue(f.delete());
            // the watcher reports the deletion and writes the decoy back 5 s later
            for (int i = 0; i < 200 && (newestIncident() == null || !"intact".equals(
                    call("getState").getJSONArray("decoys").getJSONObject(2).getString("state"))); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            }
            assertEquals("Decoy file deleted", newestIncident().getString("verdict"));
            assertEquals("intact", call("getState").getJSONArray("decoys").getJSONObject(2).getString("state"));
            // The rewritten decoy matches the hash it was armed with, not merely some file at that
            // path.
            assertEquals(d.getJSONObject(2).getString("hash"), sha256(f));

            // self-test: Robolectric's FileObserver reports no reads, so it ends "unsupported" after
            // 6 s; a read handed to the service's observers makes the next one "verified"
            assertEquals("testing", call("selfTest").getString("rd_status"));
            // The service's private Handler "h" gives the looper its delayed self-test steps run
            // on, which is advanced separately from the main looper.
            Looper watch = ((android.os.Handler) get(sc.get(), "h")).getLooper();
            shadowOf(watch).idleFor(java.time.Duration.ofSeconds(7));
            assertEquals("unsupported", call("getState").getString("rd_status"));
            call("selfTest");
            // Snapshot of the incident list before the simulated read, compared as a string at the
            // end.
            String incidents = call("getState").getJSONArray("incidents").toString();
            // the test read's open, access and close are all the test's, none an incident
            for (int i = 0; i < 100 && HoneypotEngine.isInternal(); i++) Thread.sleep(50);
            // Feeds open, access and close-without-write for decoy 0's name to each of the
            // service's FileObservers, the sequence a plain read would produce.
            for (Object o : (List<?>) get(sc.get(), "observers")) {
                for (int ev : new int[]{android.os.FileObserver.OPEN, android.os.FileObserver.ACCESS,
                        android.os.FileObserver.CLOSE_NOWRITE}) {
                    ((android.os.FileObserver) o).onEvent(ev, d.getJSONObject(0).getString("name"));
                }
            }
            shadowOf(watch).idleFor(java.time.Duration.ofSeconds(7));
            assertEquals("verified", call("getState").getString("rd_status"));
            assertEquals(incidents, call("getState").getJSONArray("incidents").toString());

            // disarming stops the service, and a restart of it stops itself
            assertFalse(call("disarm").getBoolean("armed"));
            assertEquals(HoneypotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // A second start command, id 2, after disarm must make the service stop itself.
            assertTrue(shadowOf(sc.startCommand(0, 2).get()).isStoppedBySelf());
        } finally {
            // Destroyed in finally so its teardown runs even when an assertion above fails.
            sc.destroy();
        }
        // Check now while disarmed records nothing and writes nothing back
        assertTrue(file(d, 1).delete());
        // The newest incident is still the watcher's deletion with its single event, so the
        // disarmed check added none.
        assertEquals(1, call("verifyNow").getJSONArray("incidents").getJSONObject(0).getJSONArray("events").length());
        assertFalse(file(d, 1).exists());
    }

    @Test
    public void fileManagerSoftensAndReadsNeverReachCritical() throws Exception {
        onScreen("com.example.myfiles", "My Files");
        JSONArray d = armedDecoys();
        overwrite(file(d, 0), "changed");
        JSONObject inc = call("verifyNow").getJSONArray("incidents").getJSONObject(0);
        assertEquals("medium", inc.getString("severity"));
        assertEquals("Decoy file modified in a file manager", inc.getString("verdict"));
        assertTrue(inc.getBoolean("likelyUser"));

        // a fresh incident (over 90 s later): three decoys read and a foreign file, with a
        // confident suspect
        onScreen("com.example.grabber", "Flashlight");
        // 100 s past now, beyond the 90 s after which events start a new incident.
        long t = System.currentTimeMillis() + 100_000;
        // Records events directly with timestamps t to t+3: three decoy reads, then a foreign file
        // with no decoy.
        for (int i = 0; i < 3; i++) HoneypotIncidents.record(app, d.getJSONObject(i), "READ", "opened", t + i);
        inc = HoneypotIncidents.record(app, null, "FOREIGN", "notes.txt.locked", t + 3);
        assertTrue(inc.getJSONObject("attribution").getJSONArray("suspects").getJSONObject(0).getInt("score") >= 45);
        assertEquals("high", inc.getString("severity"));
        // without a confident suspect the sweep is only medium
        call("setTrusted", "com.example.grabber", true);
        t += 100_000;
        for (int i = 0; i < 3; i++) inc = HoneypotIncidents.record(app, d.getJSONObject(i), "READ", "opened", t + i);
        assertEquals("medium", inc.getString("severity"));
    }
}
