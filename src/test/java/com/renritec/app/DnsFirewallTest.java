package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DnsFirewallTest.ShadowProtect.class)
public class DnsFirewallTest {
    /** On a JVM there is no VPN to leave; VpnService.protect(DatagramSocket) needs libcore. */
    @Implements(VpnService.class)
    public static class ShadowProtect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) { return true; }
    }

    private MainActivity activity;
    private Object bridge;
    private DnsFirewallService service;
    private DatagramSocket upstream;

    @Before
    public void setUp() throws Exception {
        // DnsBlocklist is a process-wide singleton; each test starts from a fresh one.
        Field f = DnsBlocklist.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // A tiny DNS server on this machine: it answers every query with A 192.0.2.7.
        upstream = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket q = new DatagramPacket(new byte[512], 512);
                    upstream.receive(q);
                    // Echoes the query with 16 spare bytes, sets the DNS response flag and an
                    // answer count of one, and appends one fixed answer record after the question.
                    byte[] r = Arrays.copyOf(q.getData(), q.getLength() + 16);
                    r[2] |= (byte) 0x80;
                    r[7] = 1;
                    byte[] rr = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 7};
                    System.arraycopy(rr, 0, r, q.getLength(), 16);
                    upstream.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
                }
            } catch (Exception ignored) {}
        });
        t.setDaemon(true);
        t.start();

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView w = activity.findViewById(activity.getResources().getIdentifier("webView", "id", activity.getPackageName()));
        bridge = shadowOf(w).getJavascriptInterface("DnsFirewallAndroid");
        assertNotNull(bridge);
        assertTrue((Boolean) call("setUpstream", "127.0.0.1:" + upstream.getLocalPort()));

        // The first start asks for VPN consent; once given, Start starts the service.
        assertEquals("consent", call("start"));
        // A null prepare result means consent is already given, so the second start goes ahead.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("started", call("start"));
        Intent started;
        // Skips other services the activity started until the DnsFirewallService intent; if the
        // queue runs out, started is null and the assert fails.
        while ((started = shadowOf(activity).getNextStartedService()) != null
                && !DnsFirewallService.class.getName().equals(started.getComponent().getClassName())) { }
        assertNotNull(started);
        service = Robolectric.buildService(DnsFirewallService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        upstream.close();
    }

    private Object call(String name, Object... args) throws Exception {
        // Uses the first public method with that name and argument count; setAccessible avoids
        // access errors when the bridge class is not public.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** An IPv4/UDP packet from 10.111.222.1:40000 to the virtual DNS server 10.111.222.2:53. */
    private static byte[] query(String name, int qtype) {
        // A name of n characters takes n + 2 bytes as labels, e.g. example.org is 7example3org0,
        // 13 bytes, between a 12-byte header and 4 bytes of type and class.
        byte[] dns = new byte[12 + name.length() + 2 + 4];
        dns[0] = 0x12; dns[1] = 0x34; dns[2] = 1; dns[5] = 1;
        int o = 12;
        for (String label : name.split("\\.")) {
            dns[o++] = (byte) label.length();
            for (byte b : label.getBytes(StandardCharsets.US_ASCII)) dns[o++] = b;
        }
        // o is on the terminating zero label; the low bytes of the type and of class 1 follow.
        dns[o + 2] = (byte) qtype; dns[o + 4] = 1;
        byte[] p = new byte[28 + dns.length];
        // IPv4 with a 20-byte header, protocol 17 (UDP); total length uses only the low byte, so
        // packets must stay under 256 bytes. Checksums are left zero.
        p[0] = 0x45; p[3] = (byte) p.length; p[9] = 17;
        p[12] = 10; p[13] = 111; p[14] = (byte) 222; p[15] = 1;
        p[16] = 10; p[17] = 111; p[18] = (byte) 222; p[19] = 2;
        p[20] = (byte) (40000 >> 8); p[21] = (byte) 40000; p[23] = 53;
        p[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    /** "blocked" (0.0.0.0), "nxdomain", "192.0.2.7" (the local upstream's answer) or "dropped". */
    private String ask(String name, int qtype) {
        byte[] r = service.answer(query(name, qtype), query(name, qtype).length);
        if (r == null) return "dropped";
        // Offsets add 28 for the IP and UDP headers: the low id byte is at 29, the rcode nibble at
        // 31 and the low answer-count byte at 35.
        assertEquals(53, ((r[20] & 255) << 8) | (r[21] & 255));       // from port 53
        assertEquals(40000, ((r[22] & 255) << 8) | (r[23] & 255));    // back to the asker
        assertEquals(10, r[16]);
        assertEquals(0x34, r[29]);                                     // same DNS id
        if ((r[31] & 15) == 3) return "nxdomain";
        assertEquals(1, r[35]);                                        // one answer
        int n = r.length;
        return (r[n - 4] & 255) + "." + (r[n - 3] & 255) + "." + (r[n - 2] & 255) + "." + (r[n - 1] & 255);
    }

    @Test
    public void adDomainBlockedCleanDomainForwardedAndCounted() throws Exception {
        assertEquals("0.0.0.0", ask("ads.doubleclick.net", 1));
        // A blocked name asked as AAAA (28) gets NXDOMAIN rather than 0.0.0.0.
        assertEquals("nxdomain", ask("doubleclick.net", 28));
        assertEquals("192.0.2.7", ask("example.org", 1));
        // A partial label of a listed name ("not" + "doubleclick.net") is no match.
        assertEquals("192.0.2.7", ask("notdoubleclick.net", 1));
        JSONObject c = new JSONObject((String) call("getState")).getJSONObject("counts");
        // Four queries, two blocked, both in ads; the two forwarded lookups count only as queries.
        assertEquals(4, c.getInt("queries"));
        assertEquals(2, c.getInt("blocked"));
        assertEquals(2, c.getInt("ads"));
        assertEquals(0, c.getInt("trackers"));

        call("stop");
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(DnsFirewallService.ACTION_STOP, stop.getAction());
        // The stop request is only recorded, so it is delivered to the service by hand.
        service.onStartCommand(stop, 0, 2);
    }

    @Test
    public void adsCategoryOffAndAllowedDomainGoThrough() throws Exception {
        call("setCategoryEnabled", "ads", false);
        assertEquals("192.0.2.7", ask("doubleclick.net", 1));
        assertEquals("0.0.0.0", ask("google-analytics.com", 1)); // trackers still on
        assertFalse(new JSONObject((String) call("getState")).getJSONObject("categories").getBoolean("ads"));
        call("setCategoryEnabled", "ads", true);
        assertEquals("0.0.0.0", ask("doubleclick.net", 1));

        // Spaces, case and a trailing dot are ignored, and the allowance also covers subdomains.
        assertTrue((Boolean) call("allow", " DoubleClick.NET. "));
        assertEquals("192.0.2.7", ask("doubleclick.net", 1));
        assertEquals("192.0.2.7", ask("stats.g.doubleclick.net", 1));
        assertEquals("0.0.0.0", ask("adnxs.com", 1));
        call("unallow", "doubleclick.net");
        assertEquals("0.0.0.0", ask("stats.g.doubleclick.net", 1));
    }

    @Test
    public void junkIsRefusedByAllow() throws Exception {
        for (String junk : new String[]{"not a domain", "localhost", "192.168.1.1", "a..com", "-x.com", ""}) {
            assertFalse(junk, (Boolean) call("allow", junk));
        }
        assertEquals(0, new JSONObject((String) call("getState")).getJSONArray("allowed").length());
        assertFalse((Boolean) call("setUpstream", "dns.example.org"));
    }

    @Test
    public void feedFileAddsDomainsAfterReload() throws Exception {
        int before = new JSONObject((String) call("getState")).getInt("size");
        File dir = new File(activity.getFilesDir(), "dnsfeeds");
        assertTrue(dir.mkdirs());
        try (FileWriter w = new FileWriter(new File(dir, "mine.txt"))) {
            w.write("# my feed\nphishing fake-bank-login.example\nads doubleclick.net\n");
        }
        assertEquals("192.0.2.7", ask("fake-bank-login.example", 1));
        call("reload");
        assertEquals("nxdomain", ask("www.fake-bank-login.example", 28));
        // Only one new domain, since doubleclick.net was already listed; the phishing count of 1
        // is the single blocked lookup after reload.
        assertEquals(before + 1, new JSONObject((String) call("getState")).getInt("size"));
        assertEquals(1, new JSONObject((String) call("getState")).getJSONObject("counts").getInt("phishing"));
    }
}
