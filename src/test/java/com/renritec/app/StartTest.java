/*
 * Pre-stores the enabled switches of four features, launches MainActivity as the launcher would,
 * then checks the page it loads and its six JavaScript bridges. It also checks the four background
 * services started at launch and the repeating alarm aimed at HoneypotCheckReceiver.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsHomePageWithBridgesServicesAndAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // The user armed the honeypot and switched Charger Guard's background alerts, APK Guard
        // and Guardian Alert on earlier.
        HoneypotStore.setArmed(app, true);
        // commit() writes synchronously, so the switches are stored before the activity is
        // launched and reads them.
        ChargerGuardService.sp(app).edit().putBoolean("enabled", true).commit();
        ApkGuard.sp(app).edit().putBoolean("enabled", true).commit();
        GuardianAlert.sp(app).edit().putBoolean("enabled", true).commit();

        MainActivity a = Ui.launch().get();
        WebView w = Ui.web(a);
        assertNotNull(w);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        for (String n : new String[]{"RenriTecAndroid", "GuardianAndroid", "DnsFirewallAndroid",
                "ApkGuardAndroid", "ChargerGuardAndroid", "HoneypotAndroid"}) {
            assertNotNull(n, shadowOf(w).getJavascriptInterface(n));
        }

        List<String> started = new ArrayList<>();
        // Gathers the class name of every service intent started on the application, so each
        // assertion can print the whole list when it fails.
        for (Intent s : shadowOf(app).getAllStartedServices()) {
            started.add(s.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(HoneypotService.class.getName()));
        assertTrue(started.toString(), started.contains(ChargerGuardService.class.getName()));
        assertTrue(started.toString(), started.contains(ApkWatcherService.class.getName()));
        assertTrue(started.toString(), started.contains(GuardianService.class.getName()));

        // Reads whichever alarm is due next; the test expects it to be the honeypot check.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE))
                        .peekNextScheduledAlarm();
        // 15 minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent must target HoneypotCheckReceiver.
        assertEquals(HoneypotCheckReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
