/*
 * Launches MainActivity, lets the main looper run three seconds, then prints what came up: the
 * loaded page URL, which of six named JavaScript bridges the WebView exposes, the texts of the
 * latest dialog if it is showing, each service start request, and each scheduled alarm. It asserts
 * nothing and only writes a summary to standard output.
 */
package com.renritec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: MainActivity from its launcher intent, the main looper run for
 * a few seconds, then prints what it shows. Not a test (its name matches no surefire include):
 *   mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity a = Ui.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WebView w = Ui.web(a);
        StringBuilder out = new StringBuilder("\n=== RenriTec started ===\n");
        out.append("Page loaded: ").append(shadowOf(w).getLastLoadedUrl()).append('\n');
        out.append("Bridges:");
        for (String n : new String[]{"RenriTecAndroid", "GuardianAndroid", "DnsFirewallAndroid",
                "ApkGuardAndroid", "ChargerGuardAndroid", "HoneypotAndroid"}) {
            if (shadowOf(w).getJavascriptInterface(n) != null) out.append(' ').append(n);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        out.append("\nDialog shown:");
        if (d == null || !d.isShowing()) out.append(" (none)");
        else for (String t : Ui.texts(d)) out.append("\n  | ").append(t.replace("\n", "\n  | "));
        Application app = RuntimeEnvironment.getApplication();
        out.append("\nServices started:");
        Intent s;
        int n = 0;
        // Drains the recorded start requests, so each started service is printed once, in request
        // order; n stays 0 if none were made.
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            out.append(' ').append(s.getComponent().getShortClassName());
            n++;
        }
        if (n == 0) out.append(" (none enabled)");
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        out.append("\nAlarms:");
        for (ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) {
            Intent target = shadowOf(al.operation).getSavedIntent();
            // The interval is whole minutes by integer division and the first trigger is rounded
            // minutes from now, e.g. 900000 ms apart prints every 15 min.
            out.append("\n  ").append(target.getComponent().getShortClassName())
                    .append(" every ").append(al.getIntervalMs() / 60000).append(" min, first in ")
                    .append(Math.round((al.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0))
                    .append(" min");
        }
        System.out.println(out.append('\n'));
    }
}
