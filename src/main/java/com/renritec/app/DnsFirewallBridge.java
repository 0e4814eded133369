package com.renritec.app;

import android.app.Activity;

/** The DnsFirewallAndroid bridge. */
final class DnsFirewallBridge {
    private final Activity activity;
    DnsFirewallBridge(Activity a) { activity = a; }
}
