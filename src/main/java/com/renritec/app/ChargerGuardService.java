/*
 * Runs as a foreground service that registers one runtime receiver on its first start, seeded with
 * the current connection state. Every power or USB broadcast triggers evaluate, which ignores the
 * intent and rereads the full snapshot through ChargerGuardBridge.readState. evaluate compares
 * that snapshot with the last one and either posts or cancels the alert. The static ensure and
 * stop methods are the entry points the bridge uses, and the bridge reads running to report
 * status.
 */
package com.renritec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

// Foreground service holding a runtime BroadcastReceiver for power and USB state. It posts a
// high-importance alert when the phone connects to a host / data port, or when a data mode
// opens on an existing host connection.
public class ChargerGuardService extends Service {
  private static final int NOTIF_WATCH = 17223;   // persistent foreground notice
  private static final int NOTIF_ALERT = 17224;   // high-importance connect alert
  private static final String CHANNEL_WATCH = "charger_guard_watch";
  private static final String CHANNEL_ALERT = "charger_guard_alert";
  static final String PREFS = "charger_guard";
  /**
   * Set after each start command and cleared in onDestroy; read by ChargerGuardBridge.
   */
  static volatile boolean running = false;

  private BroadcastReceiver receiver;
  /**
   * Seeded from the state at start, so a host connection already present when the service starts
   * does not alert.
   */
  private String lastState = "unknown";
  private boolean lastDataOpen = false;

  static SharedPreferences sp(Context c) {
    return c.getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  /**
   * Defaults to false, so ensure does nothing until the user turns alerts on.
   */
  static boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }

  // Starts the service if the user opted in.
  static void ensure(Context c) {
    if (!enabled(c)) return;
    try {
      Intent i = new Intent(c, ChargerGuardService.class);
      // From API 26 a background start must use startForegroundService, which onStartCommand
      // satisfies by calling startForeground first. Start failures are swallowed.
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
      else c.startService(i);
    } catch (Exception ignored) {}
  }

  static void stop(Context c) {
    try { c.stopService(new Intent(c, ChargerGuardService.class)); } catch (Exception ignored) {}
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForegroundCompat();
    // The null check keeps repeat start commands from registering a second receiver.
    if (receiver == null) {
      JSONObject st = ChargerGuardBridge.readState(this);
      lastState = st.optString("state", "unknown");
      lastDataOpen = st.optBoolean("dataOpen", false);
      receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { evaluate(); }
      };
      IntentFilter f = new IntentFilter();
      // Battery-changed broadcasts arrive on every level change, so evaluate runs often; the
      // transition checks keep it from alerting repeatedly.
      f.addAction(Intent.ACTION_BATTERY_CHANGED);
      f.addAction(Intent.ACTION_POWER_CONNECTED);
      f.addAction(Intent.ACTION_POWER_DISCONNECTED);
      f.addAction("android.hardware.usb.action.USB_STATE");
      try { registerReceiver(receiver, f); } catch (Exception ignored) {}
    }
    running = true;
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    if (receiver != null) {
      try { unregisterReceiver(receiver); } catch (Exception ignored) {}
      receiver = null;
    }
    // Removes any live alert so it does not outlast the service.
    cancelAlert();
    super.onDestroy();
  }

  /**
   * Example: after power, a host reading with no data mode alerts with the charging-only text. A
   * later host reading with dataOpen true alerts again with the mode. Further host readings with
   * data still open stay silent. Any power or unplugged reading cancels the alert.
   */
  private void evaluate() {
    JSONObject st = ChargerGuardBridge.readState(this);
    String state = st.optString("state", "unknown");
    boolean dataOpen = st.optBoolean("dataOpen", false);
    // skip failed reads; the next broadcast supplies a fresh state.
    if ("unknown".equals(state)) return;
    if ("host".equals(state)) {
      // fire when we just connected to a host, or when a data mode opened on a host we
      // already knew about.
      if (!"host".equals(lastState) || (dataOpen && !lastDataOpen)) {
        alert(st.optString("mode", "Charging only"), dataOpen);
      }
    } else {
      cancelAlert();
    }
    // Stored after the decision so the next broadcast compares against this reading; unknown reads
    // returned earlier and left these untouched.
    lastState = state;
    lastDataOpen = dataOpen;
  }

  private void startForegroundCompat() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26 && nm != null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_WATCH,
        "Charger Guard watching", NotificationManager.IMPORTANCE_MIN);
      nm.createNotificationChannel(ch);
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(this, CHANNEL_WATCH)
      : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_lock_idle_charging)
     .setContentTitle("Charger Guard is on")
     .setContentText("You will be alerted if your phone connects to a computer")
     .setOngoing(true);
    Notification n = b.build();
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(NOTIF_WATCH, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(NOTIF_WATCH, n);
    }
  }

  /**
   * Reusing NOTIF_ALERT replaces any earlier alert rather than stacking a new one. The pending
   * intent reopens MainActivity, and the immutable flag is added where the platform supports it.
   */
  private void alert(String mode, boolean dataOpen) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ALERT,
          "Charger Guard alerts", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Warns you when your phone connects to a computer or data port");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

      String text = dataOpen
        ? "Data mode is ON (" + mode + "). Switch to charging only now."
        : "Your phone is connected to a computer or data port. Files stay locked in charging-only mode. Tap for details.";
      Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL_ALERT)
        : new Notification.Builder(this);
      b.setSmallIcon(android.R.drawable.ic_dialog_alert)
       .setContentTitle("Computer detected on this charger")
       .setContentText(text)
       .setStyle(new Notification.BigTextStyle().bigText(text))
       .setContentIntent(pi)
       .setAutoCancel(true)
       .setVisibility(Notification.VISIBILITY_PUBLIC);
      // Before channels existed, priority and defaults were set on each notification instead.
      if (Build.VERSION.SDK_INT < 26) {
        b.setPriority(Notification.PRIORITY_HIGH);
        b.setDefaults(Notification.DEFAULT_ALL);
      }
      nm.notify(NOTIF_ALERT, b.build());
    } catch (Exception ignored) {}
  }

  /**
   * Cancels only the alert; the foreground notice stays until the service stops.
   */
  private void cancelAlert() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIF_ALERT);
    } catch (Exception ignored) {}
  }
}
