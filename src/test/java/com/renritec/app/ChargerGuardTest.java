/*
 * Checks how the app reads charger and USB state from the system's sticky battery and USB
 * broadcasts: the JSON returned by the ChargerGuardAndroid bridge and by
 * ChargerGuardBridge.readState, and the notification ChargerGuardService posts and withdraws as a
 * computer is attached, a data mode opens, or the cable is pulled. plug() fakes one cable state by
 * replacing both sticky broadcasts and idling the looper, and alert() finds the service's
 * notification by its title.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargerGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's sticky battery and USB broadcasts for a cable state. */
    private void plug(int plugged, boolean usbConnected, boolean host, String... functions) {
        // Each USB function is an extra set to true under its name, such as mtp or ncm; a fresh
        // intent each call means functions from an earlier call do not carry over.
        Intent usb = new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", usbConnected).putExtra("host_connected", host);
        for (String f : functions) usb.putExtra(f, true);
        app.sendStickyBroadcast(usb);
        // Level 45 of scale 50 is read back as 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Lets receivers registered for these broadcasts run before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no posted notification has the alert's title, which is how the tests check that it
     * was never posted or was cancelled.
     */
    private Notification alert() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            if ("Computer detected on this charger".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void bridgeReportsStateAndModeFromStickyBroadcasts() throws Exception {
        MainActivity a = Ui.launch().get();
        plug(BatteryManager.BATTERY_PLUGGED_USB, true, false, "mtp");
        JSONObject s = new JSONObject((String) Ui.call(a, "ChargerGuardAndroid", "getState"));
        assertEquals("host", s.getString("state"));
        assertEquals("File transfer", s.getString("mode"));
        assertEquals("USB", s.getString("plugType"));
        assertEquals(90, s.getInt("level"));
        assertTrue(s.getBoolean("dataOpen"));
    }

    @Test
    public void stateAndModeRules() throws Exception {
        // Worked rows: AC with connected alone is power, but adding host_connected makes it host;
        // connected with nothing plugged is still host; mtp plus adb reads as USB debugging, ncm
        // as USB tethering.
        Object[][] cases = {
                // plugged, connected, host_connected, functions, state, mode
                {0, false, false, new String[0], "unplugged", "Power only"},
                {BatteryManager.BATTERY_PLUGGED_AC, true, false, new String[0], "power", "Power only"},
                {BatteryManager.BATTERY_PLUGGED_AC, true, true, new String[0], "host", "Charging only"},
                {0, true, false, new String[0], "host", "Charging only"},
                {BatteryManager.BATTERY_PLUGGED_USB, true, false, new String[]{"mtp", "adb"},
                        "host", "USB debugging"},
                {BatteryManager.BATTERY_PLUGGED_USB, true, false, new String[]{"ncm"},
                        "host", "USB tethering"},
        };
        for (Object[] c : cases) {
            plug((Integer) c[0], (Boolean) c[1], (Boolean) c[2], (String[]) c[3]);
            // Read statically from the application context, with no activity launched, after each
            // row's broadcasts replace the last.
            JSONObject s = ChargerGuardBridge.readState(app);
            String what = java.util.Arrays.deepToString(c);
            assertEquals(what, c[4], s.getString("state"));
            assertEquals(what, c[5], s.getString("mode"));
        }
    }

    @Test
    public void serviceAlertsOnHostConnectAndCancelsOnUnplug() {
        // AC power with no USB data connection: the service runs but posts no alert.
        plug(BatteryManager.BATTERY_PLUGGED_AC, false, false);
        Robolectric.buildService(ChargerGuardService.class).create().startCommand(0, 1);
        assertTrue(ChargerGuardService.running);
        assertNull(alert());

        plug(BatteryManager.BATTERY_PLUGGED_USB, true, false);
        assertTrue(alert().extras.getString(Notification.EXTRA_TEXT).contains("charging-only mode"));
        // A data mode opening on the same host alerts again, naming the mode.
        plug(BatteryManager.BATTERY_PLUGGED_USB, true, false, "mtp");
        assertEquals("Data mode is ON (File transfer). Switch to charging only now.",
                alert().extras.getString(Notification.EXTRA_TEXT));

        // Pulling the cable withdraws the alert.
        plug(0, false, false);
        assertNull(alert());
    }
}
