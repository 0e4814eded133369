package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The trap-server calls against stubs/TrapServer.java, started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class HoneypotTrapTest {
    private static final String TOKEN = "owner-token-7";
    private static Process server;
    private static String base;

    @BeforeClass
    public static void startStandIn() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/TrapServer.java", "0",
                System.getProperty("test.keystore"), "changeit", TOKEN).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("https://127.0.0.1:"));
        base = line.substring(line.indexOf("https://"));
        System.setProperty("renritec.trap.server", base);
    }

    @AfterClass
    public static void stopStandIn() { server.destroy(); }

    private static int visit(String link, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try {
            c.setRequestProperty("User-Agent", "curious/1.0");
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            return c.getResponseCode();
        } finally { c.disconnect(); }
    }

    private static void tick(Duration d) {
        for (Looper l : ShadowLooper.getAllLoopers())
            if ("honeypot-watch".equals(l.getThread().getName())) shadowOf(l).idleFor(d);
    }

    @Test
    public void sharedSignsUpRegistersAndHitsBecomeOneCriticalIncident() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences sp = HoneypotStore.sp(c);
        HoneypotStore.saveDecoys(c, new JSONArray().put(new JSONObject().put("id", "d1").put("folder", "Documents")
                .put("name", "passwords.txt").put("label", "Passwords").put("code", "abcd1234").put("state", "intact")));
        HoneypotStore.setArmed(c, true);
        assertEquals(null, HoneypotCanary.enableShared(c));
        assertEquals(32, sp.getString("canary_dev_id", "").length());
        String link = HoneypotCanary.linkFor(c, "abcd1234");
        HoneypotStore.saveDecoys(c, new JSONArray().put(HoneypotStore.decoys(c).getJSONObject(0).put("link", link)));
        assertTrue(HoneypotCanary.register(c, true));
        assertEquals(200, visit(link, null));

        Robolectric.buildService(HoneypotService.class).create().startCommand(0, 1);
        tick(Duration.ofSeconds(5));
        JSONArray inc = HoneypotStore.incidents(c);
        assertEquals(inc.toString(), 1, inc.length());
        assertEquals("critical", inc.getJSONObject(0).getString("severity"));
        assertEquals("127.0.0.1", inc.getJSONObject(0).getJSONObject("intel").getString("ip"));

        assertEquals(200, visit(link, null));
        assertEquals(200, visit(link, "username=mallory&password=x"));
        tick(Duration.ofMinutes(5));
        inc = HoneypotStore.incidents(c);
        assertEquals(inc.toString(), 1, inc.length());
        JSONObject intel = inc.getJSONObject(0).getJSONObject("intel");
        assertEquals(3, intel.getInt("hits"));
        assertEquals("mallory", intel.getString("username"));
    }
}
