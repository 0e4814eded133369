/*
 * Robolectric tests of the HoneypotAndroid trap-server calls against a local HTTPS server that
 * TrapServer.java provides, run as a child JVM once for the whole class. The server's base URL is
 * read from its first output line and published through the system property
 * "renritec.trap.server", whose previous value is restored after all tests. Each test launches a
 * fresh MainActivity and checks shared mode, connecting to an own server with a token, and
 * deleting the device's server data. visit() requests decoy links and endpoints directly, and
 * HoneypotService's handler looper is advanced to run its periodic server ticks.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The HoneypotAndroid trap-server calls against stubs/TrapServer.java, started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class HoneypotTrapTest {
    /**
     * Owner token handed to the server at start; connectOwn must present this exact value.
     */
    private static final String TOKEN = "owner-token-7";
    /**
     * Static because the server process and its URL are created once and shared by every test in
     * the class.
     */
    private static Process server;
    private static String base;
    private static String savedTrap;
    private MainActivity screen;
    private SharedPreferences sp;

    @BeforeClass
    public static void startStandIn() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the source file with the test JVM's own java: the arguments are port 0, the
        // keystore path from the "test.keystore" property, its password and the token; stderr is
        // merged so a start-up error becomes the line checked below.
        server = new ProcessBuilder(java, "stubs/TrapServer.java", "0",
                System.getProperty("test.keystore"), "changeit", TOKEN).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("https://127.0.0.1:"));
        base = line.substring(line.indexOf("https://"));
        // Kept so the property can be put back exactly as it was, or cleared if it was unset.
        savedTrap = System.getProperty("renritec.trap.server");
        System.setProperty("renritec.trap.server", base);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        if (savedTrap == null) System.clearProperty("renritec.trap.server");
        else System.setProperty("renritec.trap.server", savedTrap);
        if (server != null) {
            // waitFor after the forced kill ensures the process has ended before the next test
            // class starts.
            server.destroyForcibly();
            server.waitFor();
        }
    }

    @Before
    public void launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView w = a.findViewById(a.getResources().getIdentifier("webView", "id", a.getPackageName()));
        screen = a;
        // The preference store in which the canary device id, secret and registration are read
        // back below.
        sp = HoneypotStore.sp(a);
    }

    private JSONObject call(String name, Object... args) throws Exception {
        return new JSONObject((String) Ui.call(screen, "HoneypotAndroid", name, args));
    }

    /** Status of a request from outside: GET the link, or POST the given form to it. */
    private static int visit(String url, String form, String auth) throws Exception {
        // setDoOutput switches the request to POST; getResponseCode returns error statuses such as
        // 401 without throwing.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            return c.getResponseCode();
        } finally { c.disconnect(); }
    }

    /**
     * Asserts there is exactly one incident and that it is critical, then returns its "intel"
     * object describing the visitor.
     */
    private static JSONObject canaryIncident(JSONObject state) throws Exception {
        JSONArray inc = state.getJSONArray("incidents");
        assertEquals(inc.toString(), 1, inc.length());
        assertEquals("critical", inc.getJSONObject(0).getString("severity"));
        return inc.getJSONObject(0).getJSONObject("intel");
    }

    @Test
    public void sharedRegistersArmedCodesAndHitsFromOneIpJoinOneIncident() throws Exception {
        assertTrue(call("arm").optBoolean("ok"));
        JSONObject s = call("enableShared");
        assertFalse(s.toString(), s.has("error"));
        assertEquals("shared", s.getJSONObject("canary").getString("mode"));
        // The device id created when shared mode is enabled is 32 characters long.
        assertEquals(32, sp.getString("canary_dev_id", "").length());
        // the re-armed decoys carry their links, registered off the UI thread
        for (int i = 0; i < 100 && sp.getString("canary_reg", "").isEmpty(); i++) Thread.sleep(100);
        JSONArray d = call("getState").getJSONArray("decoys");
        assertEquals(3, call("getState").getJSONObject("canary").getInt("linkedDecoys"));
        // Each decoy's link is the server base, "/c/", and that decoy's code.
        assertEquals(base + "/c/" + d.getJSONObject(0).getString("code"), d.getJSONObject(0).getString("link"));
        visit(d.getJSONObject(0).getString("link"), null, null);

        // the watcher's trap-server tick, 4 s after it starts and then every 5 minutes
        HoneypotService.running = false;
        ServiceController<HoneypotService> sc = Robolectric.buildService(HoneypotService.class).create().startCommand(0, 1);
        try {
            Field h = HoneypotService.class.getDeclaredField("h");
            h.setAccessible(true);
            // Five seconds of looper time cover the first server tick at 4 s, which turns the
            // earlier visit into one hit.
            shadowOf(((Handler) h.get(sc.get())).getLooper()).idleFor(Duration.ofSeconds(5));
            JSONObject intel = canaryIncident(call("getState"));
            assertEquals("127.0.0.1", intel.getString("ip"));
            assertEquals(1, intel.getInt("hits"));

            visit(d.getJSONObject(1).getString("link"), null, null);
            // A POST with a username and password field is what sets "login" and "username" in the
            // intel.
            visit(d.getJSONObject(2).getString("link"), "username=mallory&password=x", null);
            // Advances to the next 5-minute tick; the two new hits from the same address join the
            // existing incident, giving 3 hits and still one incident.
            shadowOf(((Handler) h.get(sc.get())).getLooper()).idleFor(Duration.ofMinutes(5));
            intel = canaryIncident(call("getState"));
            assertEquals(3, intel.getInt("hits"));
            assertTrue(intel.getBoolean("login"));
            assertEquals("mallory", intel.getString("username"));
        } finally {
            sc.destroy();
        }
    }

    @Test
    public void ownServerNeedsHttpsAndTheRightTokenElseSharedStays() throws Exception {
        assertFalse(call("enableShared").has("error"));
        // An http URL is rejected even with the right token.
        assertTrue(call("connectOwn", base.replace("https:", "http:"), TOKEN).has("error"));
        JSONObject s = call("connectOwn", base + "/", "wrong");
        assertEquals("Wrong token", s.getString("error"));
        assertEquals("shared", s.getJSONObject("canary").getString("mode"));
        assertEquals("ok", s.getJSONObject("canary").getString("status"));

        s = call("connectOwn", base + "/", TOKEN);
        assertFalse(s.toString(), s.has("error"));
        assertEquals("own", s.getJSONObject("canary").getString("mode"));
        // The stored URL is the base without the trailing slash that was passed in.
        assertEquals(base, s.getJSONObject("canary").getString("url"));
        assertFalse(call("pauseTrap").getJSONObject("canary").getBoolean("configured"));
    }

    @Test
    public void deleteMyDataRemovesThePhoneOnTheServer() throws Exception {
        assertFalse(call("enableShared").has("error"));
        // The bearer credential is the device id, a dot, and the device secret.
        String auth = sp.getString("canary_dev_id", "") + "." + sp.getString("canary_dev_secret", "");
        visit(base + "/v1/ping", null, auth);
        JSONObject s = call("deleteMyData");
        assertFalse(s.toString(), s.has("error"));
        assertFalse(s.getJSONObject("canary").getBoolean("deviceReady"));
        assertEquals("", s.getJSONObject("canary").getString("mode"));
        // After deletion the server answers 401 to the same credential, so the device record is
        // gone there.
        assertEquals(401, visit(base + "/v1/ping", null, auth));
    }
}
