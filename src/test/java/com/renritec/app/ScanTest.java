/*
 * Installs fake packages into Robolectric's package manager, launches MainActivity and runs the
 * security scan through the "RenriTecAndroid" JavaScript bridge, then checks the JSON report. One
 * test starts the scan and collects the scripts it pushes into the WebView until the final
 * csScanDone call. The other calls the scan directly and parses the string it returns. Each test
 * installs its packages before launching the activity.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final ShadowPackageManager pm =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private void install(String pkg, String installer, String... grantedPerms) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        // Takes the remainder before Math.abs, so the value stays within 0..4999 and the uid
        // within 10000..14999. Two package names whose hashes collide modulo 5000 share a uid.
        p.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 5000);
        p.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        p.requestedPermissions = grantedPerms;
        // One flag per requested permission, each marked granted; with no permissions both arrays
        // are empty.
        p.requestedPermissionsFlags = new int[grantedPerms.length];
        java.util.Arrays.fill(p.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        pm.installPackage(p);
        // Sets the same package as both initiating and installing source; the tests pass
        // "com.android.vending" for a store install and "com.example.browser" for one from
        // outside.
        pm.setInstallSourceInfo(pkg, installer, installer);
    }

    /**
     * Indexes the report's checks by their "id"; a repeated id keeps the last object, and a report
     * without "checks" throws JSONException.
     */
    private static Map<String, JSONObject> checks(JSONObject r) throws Exception {
        Map<String, JSONObject> m = new HashMap<>();
        JSONArray c = r.getJSONArray("checks");
        for (int i = 0; i < c.length(); i++) m.put(c.getJSONObject(i).getString("id"), c.getJSONObject(i));
        return m;
    }

    @Test
    public void startSecurityScanSendsStepsThenScoreAndChecks() throws Exception {
        // A remote-access package with no permissions, installed from outside a store.
        install("com.anydesk.anydeskandroid", "com.example.browser");
        MainActivity a = Ui.launch().get();

        Ui.call(a, "RenriTecAndroid", "startSecurityScan");
        // Waits up to 30 s of wall-clock time and returns every script evaluated on the page,
        // ending with the csScanDone one.
        List<String> js = Ui.scripts(Ui.web(a), "csScanDone", 30000);

        // Checking positions 0 and 7 requires steps 1 through 8 to arrive in order, with no other
        // script evaluated before them.
        assertEquals("window.csScanStep&&window.csScanStep(1,\"Screen lock\")", js.get(0));
        assertEquals("window.csScanStep&&window.csScanStep(8,\"Installed apps\")", js.get(7));
        String done = js.get(js.size() - 1);
        assertTrue(done, done.startsWith("window.csScanDone&&window.csScanDone({"));
        // Keeps the text between the first '(' (the one right after csScanDone) and the final ')',
        // which is the report object.
        JSONObject r = new JSONObject(done.substring(done.indexOf('(') + 1, done.length() - 1));
        int score = r.getInt("score");
        assertTrue(score >= 0 && score <= 100);
        // Thresholds: 85 gives "good", 84 and 60 give "attention", 59 gives "risk".
        assertEquals(score >= 85 ? "good" : score >= 60 ? "attention" : "risk", r.getString("level"));
        Map<String, JSONObject> c = checks(r);
        for (String id : new String[]{"lock", "dev", "root", "access", "admin", "notif",
                "remote", "sms", "install", "source"}) {
            assertTrue(id, c.containsKey(id));
        }
        assertEquals("bad", c.get("lock").getString("status")); // no screen lock here
        assertEquals("bad", c.get("remote").getString("status"));
        assertEquals("com.anydesk.anydeskandroid",
                c.get("remote").getJSONArray("apps").getJSONObject(0).getString("pkg"));
    }

    @Test
    public void appsFromStoresAreCountedButOnlyOutsideAppsAreListedAndScored() throws Exception {
        // Both packages hold READ_SMS and differ only in their installer.
        install("com.example.smsreader", "com.example.browser", Manifest.permission.READ_SMS);
        install("com.example.shop", "com.android.vending", Manifest.permission.READ_SMS);
        MainActivity a = Ui.launch().get();
        JSONObject base = new JSONObject((String) Ui.call(a, "RenriTecAndroid", "runSecurityScan"));
        Map<String, JSONObject> c = checks(base);

        JSONObject sms = c.get("sms");
        assertEquals("warn", sms.getString("status"));
        // Only the package from the non-store installer is counted, listed and able to raise
        // "warn".
        assertTrue(sms.getString("detail").startsWith("1 app(s) from outside app stores"));
        assertEquals(1, sms.getJSONArray("apps").length());
        assertEquals("com.example.smsreader",
                sms.getJSONArray("apps").getJSONObject(0).getString("pkg"));
        JSONArray side = c.get("source").getJSONArray("apps");
        assertEquals(1, side.length());
        assertEquals("com.example.smsreader", side.getJSONObject(0).getString("pkg"));
        // The store-installed package is still counted among scanned apps.
        assertEquals(2, base.getInt("appsScanned"));
    }
}
