/*
 * Robolectric test of the "getOverlayRiskApps" bridge call. Three packages are installed with
 * different system flags and draw-over-other-apps app-op modes, and only the non-system package
 * whose mode is allowed must be reported, with its package name and label.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayRiskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each package gets its own uid because the app-op mode is set per uid and package pair.
     */
    private void install(String pkg, String label, int uid, boolean system, int overlayMode) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.uid = uid;
        if (system) p.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg, overlayMode);
    }

    @Test
    public void listsNonSystemAppsAllowedToDrawOverOthers() throws Exception {
        install("com.example.bubble", "Bubble Chat", 10301, false, AppOpsManager.MODE_ALLOWED);
        // Errored mode means not allowed to draw over others, so this one is excluded.
        install("com.example.notes", "Notes", 10302, false, AppOpsManager.MODE_ERRORED);
        // Allowed, but flagged as a system app, so it is excluded too.
        install("com.vendor.overlayui", "Vendor UI", 10303, true, AppOpsManager.MODE_ALLOWED);
        MainActivity a = Ui.launch().get();

        JSONArray r = new JSONArray((String) Ui.call(a, "RenriTecAndroid", "getOverlayRiskApps"));
        assertEquals(r.toString(), 1, r.length());
        assertEquals("com.example.bubble", r.getJSONObject(0).getString("package"));
        assertEquals("Bubble Chat", r.getJSONObject(0).getString("name"));
    }
}
