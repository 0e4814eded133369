package com.renritec.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/** The DnsFirewallAndroid bridge: state and controls of the DNS firewall for dns.html. */
final class DnsFirewallBridge {
    private static final int REQ_VPN = 1901;
    private static final String[] CATEGORIES = {"ads", "trackers", "malware", "phishing"};
    private final Activity activity;

    DnsFirewallBridge(Activity a) { activity = a; }

    private DnsBlocklist list() { return DnsBlocklist.get(activity); }

    /** {running, size, categories:{ads:true,...}, counts:{queries, blocked, ads,...}, allowed, upstream} */
    @JavascriptInterface
    public String getState() {
        JSONObject o = new JSONObject();
        try {
            DnsBlocklist l = list();
            o.put("running", DnsFirewallService.running);
            o.put("size", l.size());
            JSONObject cats = new JSONObject();
            for (String c : CATEGORIES) cats.put(c, (l.getMask() & DnsBlocklist.categoryBit(c)) != 0);
            o.put("categories", cats);
            o.put("counts", DnsFirewallService.counts());
            o.put("allowed", new JSONArray(l.getAllowed()));
            o.put("upstream", activity.getSharedPreferences(DnsBlocklist.PREFS, Activity.MODE_PRIVATE)
                    .getString(DnsFirewallService.KEY_UPSTREAM, ""));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Starts the firewall. Returns "consent" when Android first has to ask the user to allow the
     * VPN (the page then asks for another tap on Start), else "started".
     */
    @JavascriptInterface
    public String start() {
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            activity.runOnUiThread(() -> {
                try { activity.startActivityForResult(consent, REQ_VPN); } catch (Exception ignored) {}
            });
            return "consent";
        }
        activity.startService(new Intent(activity, DnsFirewallService.class));
        return "started";
    }

    @JavascriptInterface
    public void stop() { DnsFirewallService.stop(activity); }

    @JavascriptInterface
    public void setCategoryEnabled(String category, boolean on) {
        list().setCategoryEnabled(DnsBlocklist.categoryBit(category), on);
    }

    /** False when the input is not a domain (see DnsBlocklist.cleanDomain). */
    @JavascriptInterface
    public boolean allow(String domain) { return list().allow(domain); }

    @JavascriptInterface
    public void unallow(String domain) { list().unallow(domain); }

    /** True for the built-in names that are never blocked. */
    @JavascriptInterface
    public boolean isProtected(String domain) { return DnsBlocklist.isProtected(domain); }

    /** Re-reads the lists, taking in feed files dropped into filesDir/dnsfeeds. */
    @JavascriptInterface
    public void reload() { list().reload(); }

    /**
     * Sets the upstream DNS server, "a.b.c.d" or "a.b.c.d:port"; empty uses the network's own.
     * Only numeric IPv4 is taken (a name would need DNS to find DNS). Applies from the next start.
     */
    @JavascriptInterface
    public boolean setUpstream(String value) {
        String v = value == null ? "" : value.trim();
        if (!v.isEmpty() && !v.matches("(\\d{1,3}\\.){3}\\d{1,3}(:\\d{1,5})?")) return false;
        activity.getSharedPreferences(DnsBlocklist.PREFS, Activity.MODE_PRIVATE).edit()
                .putString(DnsFirewallService.KEY_UPSTREAM, v).apply();
        return true;
    }
}
