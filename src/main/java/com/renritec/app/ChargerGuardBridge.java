/*
 * Exposes charger and USB connection state and the background-alert toggle to page script through
 * WebView JavaScript interface methods. readState builds a JSON snapshot from the sticky battery
 * and USB-state intents; ChargerGuardService also calls it on every broadcast it receives.
 * setBackgroundAlerts stores the preference, then starts or stops that service.
 */
package com.renritec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

// WebView bridge for Charger Guard. charger mode is read live by polling sticky broadcasts.
public class ChargerGuardBridge {
  private final Activity activity;

  public ChargerGuardBridge(Activity activity) { this.activity = activity; }

  @JavascriptInterface
  public String getState() { return readState(activity).toString(); }

  @JavascriptInterface
  public boolean getBackgroundAlerts() { return ChargerGuardService.enabled(activity); }

  @JavascriptInterface
  public boolean isBackgroundRunning() { return ChargerGuardService.running; }

  @JavascriptInterface
  public boolean notificationsAllowed() {
    // Below API 33 notifications need no runtime permission.
    if (Build.VERSION.SDK_INT < 33) return true;
    return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
         == PackageManager.PERMISSION_GRANTED;
  }

  @JavascriptInterface
  public void setBackgroundAlerts(boolean on) {
    // Written before ensure, which reads this flag and does nothing while it is false.
    ChargerGuardService.sp(activity).edit().putBoolean("enabled", on).apply();
    if (on) {
      if (Build.VERSION.SDK_INT >= 33 && !notificationsAllowed()) {
        // Interface methods run on a WebView background thread, so the permission request is
        // posted to the UI thread. The request is asynchronous and the service starts whatever the
        // user answers.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            try {
              activity.requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1401);
            } catch (Exception ignored) {}
          }
        });
      }
      ChargerGuardService.ensure(activity);
    } else {
      ChargerGuardService.stop(activity);
    }
  }

  // the raw fields (connected / host_connected / configured / plugged) are returned
  // alongside the interpretation.
  private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
  /**
   * Boolean extras of the USB-state intent; this order sets the order of the functions array.
   */
  private static final String[] DATA_FUNCTIONS = new String[] {
    "mtp", "ptp", "adb", "rndis", "ncm", "midi", "accessory", "audio_source", "uvc"
  };

  static JSONObject readState(Context ctx) {
    JSONObject o = new JSONObject();
    try {
      // Registering a null receiver only returns the current sticky intent, or null if none
      // exists.
      Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      Intent usb = ctx.registerReceiver(null, new IntentFilter(ACTION_USB_STATE));
      int plugged = bat == null ? 0 : bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      int level = -1;
      if (bat != null) {
        int lv = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int sc = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Truncated percentage: level 37 on scale 50 gives 74. It stays -1 if either extra is
        // missing.
        if (lv >= 0 && sc > 0) level = (int) (lv * 100f / sc);
      }
      boolean usbConnected = false, hostConnected = false, configured = false;
      boolean adb = false, mtp = false, ptp = false, tether = false, midi = false;
      JSONArray active = new JSONArray();
      if (usb != null) {
        usbConnected = usb.getBooleanExtra("connected", false);
        hostConnected = usb.getBooleanExtra("host_connected", false);
        configured = usb.getBooleanExtra("configured", false);
        Bundle ex = usb.getExtras();
        if (ex != null) for (String f : DATA_FUNCTIONS) {
          if (ex.getBoolean(f, false)) {
            active.put(f);
            if ("adb".equals(f)) adb = true;
            else if ("mtp".equals(f)) mtp = true;
            else if ("ptp".equals(f)) ptp = true;
            else if ("rndis".equals(f) || "ncm".equals(f)) tether = true;
            else if ("midi".equals(f)) midi = true;
          }
        }
      }
      // True when any listed function is enabled, even if no host is connected.
      boolean dataOpen = active.length() > 0;

      String plugType;
      switch (plugged) {
        case BatteryManager.BATTERY_PLUGGED_AC: plugType = "AC"; break;
        case BatteryManager.BATTERY_PLUGGED_USB: plugType = "USB"; break;
        case BatteryManager.BATTERY_PLUGGED_WIRELESS: plugType = "Wireless"; break;
        case BatteryManager.BATTERY_PLUGGED_DOCK: plugType = "Dock"; break;
        default: plugType = "None";
      }

      // "host" means the cable reaches a computer / data port, whether or not a data mode is open.
      String state;
      // USB power counts as host, as does host_connected, or a connected cable on any source other
      // than AC. For example, wireless charging with connected=true gives host, while AC with
      // connected=true gives power.
      if (plugged == 0 && !usbConnected) {
        state = "unplugged";
      } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB
          || hostConnected || (usbConnected && plugged != BatteryManager.BATTERY_PLUGGED_AC)) {
        state = "host";
      } else {
        state = "power";
      }

      String mode;
      // Outside host state the mode is always Power only. Otherwise the first match in this order
      // wins: debugging, file transfer, photo transfer, tethering, MIDI, other data mode.
      if (!"host".equals(state)) mode = "Power only";
      else if (adb) mode = "USB debugging";
      else if (mtp) mode = "File transfer";
      else if (ptp) mode = "Photo transfer";
      else if (tether) mode = "USB tethering";
      else if (midi) mode = "MIDI";
      else if (dataOpen) mode = "Other data mode";
      else mode = "Charging only";

      o.put("state", state);
      o.put("plugType", plugType);
      o.put("mode", mode);
      o.put("dataOpen", dataOpen);
      o.put("functions", active);
      o.put("level", level);
      o.put("rawConnected", usbConnected);
      o.put("rawHostConnected", hostConnected);
      o.put("rawConfigured", configured);
      o.put("rawPlugged", plugged);
    } catch (Exception e) {
      // On failure only state is set; the service's evaluate skips unknown reads.
      try { o.put("state", "unknown"); } catch (Exception ignored) {}
    }
    return o;
  }
}
