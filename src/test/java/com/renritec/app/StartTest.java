package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsHomePageWithBridges() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView w = a.findViewById(a.getResources().getIdentifier("webView", "id", a.getPackageName()));
        assertNotNull(w);
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        for (String n : new String[]{"RenriTecAndroid", "GuardianAndroid", "DnsFirewallAndroid",
                "ApkGuardAndroid", "ChargerGuardAndroid", "HoneypotAndroid"}) {
            assertNotNull(n, shadowOf(w).getJavascriptInterface(n));
        }
    }
}
