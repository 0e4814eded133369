/*
 * Robolectric tests that hand chat notifications straight to LinkNotificationListener and check
 * how each link in their text is rated. A rating shows up three ways: a posted notification, an
 * event appended to the "shield_events" JSON array in the "renritec_shield_persistence"
 * preferences, and JavaScript evaluated in the dashboard WebView. The tests also cover rebuilding
 * the dashboard from stored events on page load or a bridge call, clearing them, and routing
 * notification taps back into the open activity through newIntent.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinkShieldTest {
    private ActivityController<MainActivity> screen;
    private MainActivity a;
    private LinkNotificationListener listener;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The controller is kept so later steps can deliver new intents to the running activity.
        screen = Ui.launch();
        a = screen.get();
        listener = Robolectric.buildService(LinkNotificationListener.class).create().get();
    }

    private void post(String title, String text) {
        Notification n = new Notification.Builder(a, "chat")
                .setContentTitle(title).setContentText(text).build();
        // Wraps the notification as if posted by package "com.example.chat" with id 7 and uid
        // 10123, and calls onNotificationPosted directly without any system binding.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat",
                "com.example.chat", 7, null, 10123, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis()));
    }

    private SharedPreferences shield() {
        return a.getSharedPreferences("renritec_shield_persistence", 0);
    }

    private JSONArray events() throws Exception {
        // The "[]" default makes "no events stored" parse as an empty array.
        return new JSONArray(shield().getString("shield_events", "[]"));
    }

    private Notification lastPosted() {
        List<Notification> all =
                shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        // The most recently posted notification; an empty list throws IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    @Test
    public void phishingLinkIsAlertedStoredAndRestoredOnThePage() throws Exception {
        String url = "https://secure-check.example.net/pay";
        post("Bank", "URGENT: your account will be suspended. Pay now: " + url);

        Notification n = lastPosted();
        assertEquals("Suspicious link detected", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(url));
        JSONArray ev = events();
        assertEquals(1, ev.length());
        assertEquals(url, ev.getJSONObject(0).getString("url"));
        assertEquals("SUSPICIOUS", ev.getJSONObject(0).getString("status"));

        WebView w = Ui.web(a);
        // The live update passes url, status and a reason that starts with the urgent-language
        // finding.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript()
                .contains("window.showLinkResult('" + url + "','SUSPICIOUS','Urgent language"));
        // The next page load rebuilds the dashboard from the stored events.
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/index.html");
        String restore = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(restore.contains("getElementById('linksDetected')"));
        // The stored events reach the page as UTF-8 JSON in Base64 with NO_WRAP, so the script
        // carries no raw quotes or line breaks from the event text.
        assertTrue(restore.contains(Base64.encodeToString(
                ev.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        // So does the dashboard's own reload button.
        w.evaluateJavascript("0", null);
        Ui.call(a, "RenriTecAndroid", "restoreShieldStateFromDashboard");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(restore, shadowOf(w).getLastEvaluatedJavascript());

        Ui.call(a, "RenriTecAndroid", "resetShieldState");
        shadowOf(Looper.getMainLooper()).idle();
        // Reset removes the key entirely rather than storing an empty array.
        assertFalse(shield().contains("shield_events"));
    }

    @Test
    public void lookalikeDomainIsAlertedAndOpensItsDashboard() throws Exception {
        post("Parcel", "Track it here https://paypa1.com/track");

        Notification n = lastPosted();
        assertEquals("Lookalike domain detected", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("paypal.com"));
        JSONObject e = events().getJSONObject(0);
        assertTrue(e.getBoolean("isLookalike"));
        assertEquals("paypal.com", e.getString("matchedDomain"));
        WebView w = Ui.web(a);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript()
                .matches("(?s).*showLookalikeResult\\('https://paypa1.com/track','.*','paypal.com'\\).*"));

        // Tapping the alert hands its intent to the open screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        screen.newIntent(open);
        // Advances the main looper 400 ms so the delayed dashboard call runs before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.openLookalikeDashboard()"));

        // An explicit "open_link_shield" extra opens the general Link Shield dashboard instead.
        screen.newIntent(new Intent(a, MainActivity.class).putExtra("open_link_shield", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.openLinkShieldDashboard()"));
    }

    @Test
    public void linkRatingRules() throws Exception {
        // Ten cases cover exact known domains, near-miss spellings, mixed scripts, IP hosts,
        // explicit ports, deep subdomains, punycode and plain http.
        String[][] cases = {
                // url, verdict, matched known domain ("" for none)
                {"https://paypal.com", "APPEARS SAFE", ""},          // the real domain
                {"https://arnazon.com", "SUSPICIOUS", "amazon.com"},  // edit distance 2
                {"https://apple.co.uk", "APPEARS SAFE", ""},          // distance 3 is not a lookalike
                {"https://p\u0430yp\u0430l.com", "SUSPICIOUS", "paypal.com"}, // Cyrillic a's
                {"http://192.168.1.20/login", "SUSPICIOUS", ""},
                {"https://example.com:8080/", "CHECK", ""},
                {"https://example.com:443/", "APPEARS SAFE", ""},
                {"https://a.b.c.example.com", "CHECK", ""},
                {"https://xn--pypal-4ve.com", "SUSPICIOUS", ""},
                {"http://example.org", "CHECK", ""},
        };
        StringBuilder text = new StringBuilder();
        // Every URL goes into one notification, joined by " and ", and one event per URL is
        // expected in text order.
        for (String[] c : cases) text.append(c[0]).append(" and ");
        post("Links", text.toString());

        JSONArray ev = events();
        assertEquals(cases.length, ev.length());
        for (int i = 0; i < cases.length; i++) {
            JSONObject e = ev.getJSONObject(i);
            assertEquals(cases[i][0], e.getString("url"));
            assertEquals(cases[i][0], cases[i][1], e.getString("status"));
            assertEquals(cases[i][0], cases[i][2], e.getString("matchedDomain"));
        }
        // Case 3 is the mixed-alphabet domain, whose reason names the alphabet mix.
        assertTrue(ev.getJSONObject(3).getString("reason").contains("different alphabet"));
        // CHECK links get the review notice.
        boolean review = false;
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
            review |= "Link needs review".equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(review);
    }
}
