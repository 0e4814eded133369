/*
 * Drives the small RenriTecAndroid bridge methods on a launched MainActivity and checks their side
 * effects: the activities they start, the clipboard text, and the notification listener access
 * they report, including the JavaScript pushed to the page when the activity resumes. Every
 * intent-starting call is followed by next(), which consumes exactly one recorded start, so each
 * check sees the intent of the call just before it.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the small RenriTecAndroid calls, as the home page makes them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {
    /**
     * Runs pending main-looper work first so starts posted by the call are recorded, then takes
     * the oldest unread started activity, or null if there is none.
     */
    private static Intent next(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsUrlClipboardAndAccessStatus() throws Exception {
        ActivityController<MainActivity> ctl = Ui.launch();
        MainActivity a = ctl.get();
        Ui.call(a, "RenriTecAndroid", "openNotificationSettings");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next(a).getAction());
        Ui.call(a, "RenriTecAndroid", "openExternalUrl", "https://example.org/x");
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());
        // An app: target becomes the app details screen, with a package: URI built from the name
        // after the prefix.
        Ui.call(a, "RenriTecAndroid", "openSecurityFix", "app:com.some.app");
        Intent fix = next(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fix.getAction());
        assertEquals("package:com.some.app", fix.getDataString());
        // A target that is not a package name falls back to the main Settings screen.
        Ui.call(a, "RenriTecAndroid", "openSecurityFix", "app:x;y");
        assertEquals(Settings.ACTION_SETTINGS, next(a).getAction());

        assertEquals(true, Ui.call(a, "RenriTecAndroid", "copyToClipboard", "code 42"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // False until the notification manager shadow grants access to the
        // LinkNotificationListener component, then true.
        assertFalse((Boolean) Ui.call(a, "RenriTecAndroid", "isNotificationAccessGranted"));
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(
                        new ComponentName(a, LinkNotificationListener.class), true);
        assertTrue((Boolean) Ui.call(a, "RenriTecAndroid", "isNotificationAccessGranted"));
        // Back from Settings, the page is told the new state.
        ctl.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(Ui.web(a)).getLastEvaluatedJavascript()
                .contains("window.updateNotificationAccessStatus(true)"));
    }
}
