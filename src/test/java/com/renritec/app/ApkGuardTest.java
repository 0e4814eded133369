/*
 * Robolectric tests that drive APK Guard through the JavaScript object MainActivity registers on
 * its WebView as "ApkGuardAndroid", called by reflection. Each test turns the switch on or off
 * through the bridge, starts ApkWatcherService from the intent that call started, then feeds one
 * of two inputs: an APK file copied into Download, or a package-added broadcast for a package
 * installed into the shadow package manager. Results are read from started activities, posted
 * notifications and the bridge's state JSON with its pending and history arrays. Test APKs are
 * built by ApkScannerTest helpers that write into this test's temporary folder.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** APK Guard from its starts: the bridge switch, a file written into Download, a package-added broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ApkGuardTest {
    /**
     * Handed to the ApkScannerTest helper in apks(), so every built APK lands here and is removed
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * Typed as Object and reached only through call(), which finds methods by reflection.
     */
    Object bridge;
    File download;
    ServiceController<ApkWatcherService> watcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The primary storage volume a device has; all-files access is then granted by default.
        ShadowEnvironment.addExternalDir("emulated");
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs must succeed, or the test stops here before any watcher starts.
        assertTrue(download.mkdirs());
        // setup() creates, starts and resumes the activity, so its WebView and the bridge exist
        // before the lookup below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView w = a.findViewById(a.getResources().getIdentifier("webView", "id", a.getPackageName()));
        bridge = shadowOf(w).getJavascriptInterface("ApkGuardAndroid");
    }

    @After
    public void tearDown() {
        // The watcher's "running" flag is static; destroying it lets the next test set it up again.
        if (watcher != null) watcher.destroy();
    }

    /** A risky APK (accessibility + SMS + overlay + DexClassLoader, as ApkScannerTest builds it). */
    File risky(String pkg) throws Exception {
        // Besides the two permissions, the app has a launcher entry, a service bound with the
        // accessibility permission, and a dex that references DexClassLoader's constructor.
        return apks().apk(pkg, "<uses-permission android:name=\"android.permission.RECEIVE_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\"/>"
                + "<application android:label=\"Flash Update\">" + ApkScannerTest.LAUNCHER
                + "<service android:name=\".Acc\" android:permission=\"android.permission.BIND_ACCESSIBILITY_SERVICE\"/>"
                + "</application>", ApkScannerTest.dex("Ldalvik/system/DexClassLoader;", "<init>"));
    }

    /**
     * A fresh helper per call, sharing only the temporary folder.
     */
    ApkScannerTest apks() {
        ApkScannerTest h = new ApkScannerTest();
        h.tmp = tmp;
        return h;
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            // Matches by name and argument count only, so between overloads with equal counts the
            // first one returned wins; boxed arguments such as Boolean are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    JSONObject state() throws Exception { return new JSONObject((String) call("getState")); }

    /** Starts the watcher as APK Guard started it (switch on) or as left running (switch off). */
    void startWatcher(boolean on) throws Exception {
        // The loop drains every queued started service and keeps the last intent for the watcher.
        call("setEnabled", on);
        Intent svc = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ApkWatcherService.class.getName())) svc = i;
        }
        // Checks that switching on starts the watcher and switching off does not; with the switch
        // off svc is null and the service is built from a null intent.
        assertEquals(on, svc != null);
        watcher = Robolectric.buildService(ApkWatcherService.class, svc).create().startCommand(0, 1);
    }

    /** Runs the main looper and the watcher's delayed polls until the value is non-null, up to ~20 s. */
    <T> T await(Supplier<T> s) throws Exception {
        // 150 rounds of 100 ms real sleep and 600 ms of looper time: about 15 s of waiting and 90
        // s of simulated time before one last try, which may still return null.
        for (int i = 0; i < 150; i++) {
            T v = s.get();
            if (v != null) return v;
            // The real sleep lets background threads progress; idleFor moves the paused main
            // looper's clock and runs the delayed posts that fall due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return s.get();
    }

    Intent scanScreenStarted() {
        // Drains the started-activity queue and returns the first scan-screen intent, dropping any
        // intent popped before it; a later call therefore sees only newer starts, as at 858.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ApkScanActivity.class.getName())) return i;
        }
        return null;
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The screen's texts once its verdict is shown. */
    List<String> verdictShown(ActivityController<ApkScanActivity> c) throws Exception {
        return await(() -> {
            List<String> t = new ArrayList<>();
            texts(c.get().getWindow().getDecorView(), t);
            // Returning null while no text contains "Risk score" keeps await polling.
            return String.join("\n", t).contains("Risk score") ? t : null;
        });
    }

    Notification alert(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Exact title match on the posted notifications; null when none has it.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    void installAndBroadcast(String pkg, String label, File apk) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.nonLocalizedLabel = label;
        // sourceDir points at the built APK, so the installed package's code is that file.
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Gives the package an install source of a browser package and the package installer.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, "com.android.chrome", "com.google.android.packageinstaller");
        // The package: URI matches what a real install broadcast carries.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    @Test
    public void apkWrittenIntoDownloadIsPendingPromptedScannedAndShown() throws Exception {
        startWatcher(true);
        ShadowSettings.setCanDrawOverlays(true);
        File apk = new File(download, "flash-update.apk");
        // Copying the file into Download is the only trigger here; nothing calls the bridge until
        // the prompt appears.
        Files.copy(risky("com.flash.dl").toPath(), apk.toPath());

        Intent open = await(this::scanScreenStarted);
        assertNotNull("scan screen prompted", open);
        assertEquals(apk.getPath(), open.getStringExtra("path"));
        // The file is also listed as pending before any scan.
        assertEquals(apk.getPath(), state().getJSONArray("pending").getJSONObject(0).getString("path"));
        // The page's Scan button on a pending file opens the scan screen too.
        assertEquals(true, call("scanPending", apk.getPath()));
        assertEquals(apk.getPath(), scanScreenStarted().getStringExtra("path"));

        // The scan screen is built from the prompt intent, so it scans the path in its extra.
        ActivityController<ApkScanActivity> c = Robolectric.buildActivity(ApkScanActivity.class, open).setup();
        List<String> t = verdictShown(c);
        assertTrue(t.toString(), t.contains("DANGEROUS — do not install"));
        assertTrue(t.contains("Risk score: 85 / 100\nNo VirusTotal key set; checked on this phone only."));
        assertTrue(t.contains("Scan complete"));
        JSONObject s = state();
        // The scan empties pending and adds one history entry with the verdict.
        assertEquals(0, s.getJSONArray("pending").length());
        assertEquals("DANGEROUS", s.getJSONArray("history").getJSONObject(0).getString("verdict"));
        c.pause().stop().destroy();

        // The same bytes again: the report is reused, nothing is scanned or added to history.
        c = Robolectric.buildActivity(ApkScanActivity.class, open).setup();
        t = verdictShown(c);
        assertTrue(t.contains("Result from an earlier scan of the same file"));
        assertTrue(t.contains("DANGEROUS — do not install"));
        assertEquals(1, state().getJSONArray("history").length());
        // Delete removes the downloaded file.
        for (View v : c.get().getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("DELETE")) v.performClick();
        }
        assertFalse(apk.exists());
        assertTrue(c.get().isFinishing());
        // Keeps ApkScanActivity.isAlive() false for later tests in this JVM.
        c.pause().stop().destroy();
    }

    @Test
    public void sideloadedRiskyAppRaisesUninstallAlertAndSameBytesReuseTheResult() throws Exception {
        startWatcher(true);
        File apk = risky("com.flash.rat");
        installAndBroadcast("com.flash.rat", "Flash Update", apk);
        Notification n = await(() -> alert("Dangerous app installed: Flash Update"));
        assertNotNull(n);
        assertEquals("Uninstall now", n.actions[0].title.toString());
        // The action's saved intent is what the system would launch: a delete request for the
        // package's URI.
        Intent del = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:com.flash.rat", del.getDataString());
        assertEquals(1, state().getJSONArray("history").length());

        // A second app with the same bytes is alerted from the cached result, without a new scan.
        app.getSystemService(NotificationManager.class).cancelAll();
        installAndBroadcast("com.flash.rat.two", "Flash Update", apk);
        assertNotNull(await(() -> alert("Dangerous app installed: Flash Update")));
        // History still has one entry: the second package's alert came without a new history
        // record.
        assertEquals(1, state().getJSONArray("history").length());

        // A plain app gets only the quiet "checked" notice, no alert.
        app.getSystemService(NotificationManager.class).cancelAll();
        installAndBroadcast("com.example.notes", "Notes", apks().plainApk());
        assertEquals("No red flags found.", await(() -> alert("RATGuard checked Notes")).extras.getString(Notification.EXTRA_TEXT));
        // Exactly one notification, so the plain app raised no alert next to its notice.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void switchedOffNeitherPathDoesAnything() throws Exception {
        startWatcher(false);
        ShadowSettings.setCanDrawOverlays(true);
        Files.copy(risky("com.off.dl").toPath(), new File(download, "off.apk").toPath());
        installAndBroadcast("com.off.app", "Flash Update", risky("com.off.app"));
        // Nothing is expected to happen, so there is no condition to wait for: 40 rounds of 100 ms
        // sleep plus 600 ms of looper time give the watcher about 24 s of simulated time to act.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Neither the file in Download nor the broadcast led to a scan screen or an alert.
        assertNull(scanScreenStarted());
        assertNull(alert("Dangerous app installed: Flash Update"));
        JSONObject s = state();
        assertEquals(0, s.getJSONArray("pending").length());
        assertEquals(0, s.getJSONArray("history").length());
    }
}
