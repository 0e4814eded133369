package com.renritec.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DNS firewall: a VPN that routes only DNS to itself. The tunnel gets the address VPN_ADDR and
 * one route, to the virtual DNS server DNS_ADDR, so every other packet keeps its normal path.
 * Each IPv4/UDP query to port 53 is checked against DnsBlocklist: a blocked name is answered here
 * (0.0.0.0 for an A query, NXDOMAIN otherwise), any other query goes over a protect()ed socket to
 * the upstream DNS server and its reply is written back into the tunnel.
 */
public class DnsFirewallService extends VpnService {

    static final String ACTION_STOP = "com.renritec.app.DNS_FIREWALL_STOP";
    /** Setting in DnsBlocklist.PREFS: "a.b.c.d" or "a.b.c.d:port"; empty = the network's DNS. */
    static final String KEY_UPSTREAM = "upstream";
    private static final byte[] VPN_ADDR = {10, 111, (byte) 222, 1};
    private static final byte[] DNS_ADDR = {10, 111, (byte) 222, 2};

    static volatile boolean running = false;
    private static long queries, blocked;
    private static final long[] blockedBy = new long[4]; // ads, trackers, malware, phishing

    private volatile ParcelFileDescriptor tun;
    private Thread reader;
    private ExecutorService pool;
    private volatile InetAddress upstream;
    private volatile int upstreamPort = 53;

    static void stop(Context c) {
        try {
            c.startService(new Intent(c, DnsFirewallService.class).setAction(ACTION_STOP));
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (tun != null) return START_STICKY;
        synchronized (DnsFirewallService.class) {
            queries = blocked = 0;
            Arrays.fill(blockedBy, 0);
        }
        pickUpstream();
        try {
            Builder b = new Builder()
                    .setSession("RenriTec DNS firewall")
                    .setMtu(1500)
                    .addAddress(InetAddress.getByAddress(VPN_ADDR), 32)
                    .addRoute(InetAddress.getByAddress(DNS_ADDR), 32)
                    .addDnsServer(InetAddress.getByAddress(DNS_ADDR));
            // This app stays outside its own VPN, so its active network is the real one, whose
            // DNS server pickUpstream finds again after a switch from Wi-Fi to mobile data.
            b.addDisallowedApplication(getPackageName());
            if (Build.VERSION.SDK_INT >= 29) b.setBlocking(true);
            tun = b.establish();
        } catch (Exception e) {
            tun = null;
        }
        // establish() gives null when the user has not (or no longer) consented.
        if (tun == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        pool = Executors.newFixedThreadPool(4);
        final ParcelFileDescriptor fd = tun;
        reader = new Thread(() -> readLoop(fd), "dns-firewall");
        reader.start();
        return START_STICKY;
    }

    private void readLoop(ParcelFileDescriptor fd) {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        final FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
        byte[] buf = new byte[32767];
        while (running && tun == fd) {
            try {
                int n = in.read(buf);
                // A non-blocking tunnel (before API 29) reads 0 when nothing is waiting.
                if (n <= 0) { Thread.sleep(20); continue; }
                final byte[] packet = Arrays.copyOf(buf, n);
                pool.execute(() -> {
                    byte[] reply = answer(packet, packet.length);
                    if (reply == null) return;
                    synchronized (out) {
                        try { out.write(reply); } catch (Exception ignored) {}
                    }
                });
            } catch (Exception e) {
                break; // tunnel closed
            }
        }
    }

    /** Reads the upstream setting, else the first DNS server of the active network. */
    private void pickUpstream() {
        upstream = null;
        upstreamPort = 53;
        String s = getSharedPreferences(DnsBlocklist.PREFS, MODE_PRIVATE).getString(KEY_UPSTREAM, "");
        try {
            if (s != null && !s.isEmpty()) {
                int colon = s.indexOf(':');
                if (colon > 0) upstreamPort = Integer.parseInt(s.substring(colon + 1));
                upstream = InetAddress.getByName(colon > 0 ? s.substring(0, colon) : s);
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
            if (lp != null) {
                for (InetAddress a : lp.getDnsServers()) {
                    if (!Arrays.equals(a.getAddress(), DNS_ADDR)) { upstream = a; return; }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The query path: takes one IPv4 packet from the tunnel and gives the IPv4 packet to write
     * back, or null to drop it (not UDP to port 53, unreadable, or no upstream answer).
     */
    byte[] answer(byte[] p, int len) {
        if (len < 28 || (p[0] >> 4) != 4 || p[9] != 17) return null;
        int ihl = (p[0] & 15) * 4;
        if (len < ihl + 8 + 12 || u16(p, ihl + 2) != 53) return null;
        int dns = ihl + 8;
        int dnsLen = Math.min(len, u16(p, 2)) - dns;
        if (dnsLen < 12) return null;
        // The question name is read label by label: 3 'a' 'd' 's' 3 'c' 'o' 'm' 0 gives "ads.com".
        StringBuilder name = new StringBuilder();
        int i = dns + 12, end = dns + dnsLen;
        while (i < end && p[i] != 0) {
            int l = p[i] & 255;
            if (l > 63 || i + 1 + l > end) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(p, i + 1, l, java.nio.charset.StandardCharsets.ISO_8859_1));
            i += 1 + l;
        }
        int qEnd = i + 5; // zero byte, type, class
        if (qEnd > end || u16(p, dns + 4) != 1) return null;
        int qtype = u16(p, i + 1);
        synchronized (DnsFirewallService.class) { queries++; }
        int bit = DnsBlocklist.get(this).check(name.toString());
        byte[] reply;
        if (bit != 0) {
            synchronized (DnsFirewallService.class) {
                blocked++;
                blockedBy[Integer.numberOfTrailingZeros(bit)]++;
            }
            boolean a = qtype == 1;
            // Header and question are kept; additional records (EDNS) are dropped. An A query
            // gets one answer, a pointer to the question name (0xC00C) with 0.0.0.0 and TTL 60.
            reply = Arrays.copyOfRange(p, dns, qEnd + (a ? 16 : 0));
            reply[2] = (byte) (0x80 | (p[dns + 2] & 0x79)); // QR, opcode, RD kept
            reply[3] = (byte) (a ? 0x80 : 0x83);            // RA, NOERROR or NXDOMAIN
            reply[6] = 0; reply[7] = (byte) (a ? 1 : 0);
            reply[8] = reply[9] = reply[10] = reply[11] = 0;
            if (a) {
                int o = qEnd - dns;
                byte[] rr = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0};
                System.arraycopy(rr, 0, reply, o, 16);
            }
        } else {
            reply = forward(Arrays.copyOfRange(p, dns, dns + dnsLen));
            if (reply == null) return null;
        }
        return wrap(p, ihl, reply);
    }

    private byte[] forward(byte[] query) {
        if (upstream == null) pickUpstream();
        InetAddress up = upstream;
        if (up == null) return null;
        try (DatagramSocket s = new DatagramSocket()) {
            // protect() keeps the socket off the tunnel, so the query really leaves the phone.
            protect(s);
            s.setSoTimeout(5000);
            s.send(new DatagramPacket(query, query.length, up, upstreamPort));
            DatagramPacket r = new DatagramPacket(new byte[4096], 4096);
            s.receive(r);
            return Arrays.copyOf(r.getData(), r.getLength());
        } catch (Exception e) {
            // No answer, e.g. the network changed: the next query asks the network's DNS again.
            pickUpstream();
            return null;
        }
    }

    /** Builds the reply packet: addresses and ports of the query swapped, UDP checksum 0. */
    private static byte[] wrap(byte[] q, int ihl, byte[] dns) {
        int total = 28 + dns.length;
        byte[] r = new byte[total];
        r[0] = 0x45;
        r[2] = (byte) (total >> 8); r[3] = (byte) total;
        r[8] = 64; r[9] = 17;
        System.arraycopy(q, 16, r, 12, 4);
        System.arraycopy(q, 12, r, 16, 4);
        System.arraycopy(q, ihl + 2, r, 20, 2);
        System.arraycopy(q, ihl, r, 22, 2);
        r[24] = (byte) ((8 + dns.length) >> 8); r[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, r, 28, dns.length);
        int sum = 0;
        for (int k = 0; k < 20; k += 2) sum += u16(r, k);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        r[10] = (byte) (~sum >> 8); r[11] = (byte) ~sum;
        return r;
    }

    private static int u16(byte[] b, int o) { return ((b[o] & 255) << 8) | (b[o + 1] & 255); }

    /** Queries and blocks since the service last started, blocks also by category name. */
    static synchronized JSONObject counts() {
        JSONObject o = new JSONObject();
        try {
            o.put("queries", queries);
            o.put("blocked", blocked);
            for (int k = 0; k < 4; k++) o.put(DnsBlocklist.categoryName(1 << k), blockedBy[k]);
        } catch (Exception ignored) {}
        return o;
    }

    private void shutdown() {
        running = false;
        ParcelFileDescriptor fd = tun;
        tun = null;
        // Closing the tunnel wakes the reader thread blocked in read().
        if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        if (reader != null) reader.interrupt();
        reader = null;
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    @Override
    public void onRevoke() {
        shutdown();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
