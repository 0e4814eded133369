/*
 * Gathers candidate APK paths from three sources (directory observers, a media-store change
 * observer and download-completion broadcasts) and feeds each one into onApk. onApk polls the file
 * on a background handler thread until its size stops changing, then records and prompts for it
 * once per path, size and modified time. The first start sets up the handler thread and the
 * post-install receiver. The file-watching sources are added only once ApkGuard.allFiles reports
 * true, so a later start command can still enable them. onDestroy resets both static flags and
 * unregisters every source that was set up.
 */
package com.renritec.app;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Foreground service that watches for new APK files via FileObserver on download dirs,
// a MediaStore ContentObserver and DownloadManager completion broadcasts. Each new APK
// is recorded and offered for a scan once its file is stable.
public class ApkWatcherService extends Service {
  /**
   * Static so repeat start commands skip the handler-thread and package-receiver setup; cleared in
   * onDestroy.
   */
  static volatile boolean running = false;
  static volatile boolean filesWatched = false;
  private static final int NOTIF_ID = 16727;

  /**
   * Held here so onDestroy can stop each one; a FileObserver that is garbage collected stops
   * delivering events.
   */
  private final List<FileObserver> observers = new ArrayList<>();
  private ContentObserver mediaObserver;
  private BroadcastReceiver downloadReceiver;
  private Handler handler;
  private HandlerThread handlerThread;
  /**
   * Keys of the form path:size:modified already prompted. A rewritten file gets a new key and is
   * prompted again. Entries are never removed while the instance lives.
   */
  private final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Paths with a stability poll pending; the same file reported by several sources while a poll
   * runs is dropped.
   */
  private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Epoch seconds used as the lower bound of the media query; written in onStartCommand and by
   * checkMedia on the handler thread.
   */
  private long lastMediaCheckSec;
  private PostInstallReceiver pkgReceiver;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on every start command, including sticky restarts, before any other setup.
    startForegroundCompat();
    if (!running) {
      running = true;
      handlerThread = new HandlerThread("apk-guard-watch");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      // Starts five seconds back; checkMedia subtracts five more, so the first query covers files
      // added about ten seconds before start.
      lastMediaCheckSec = System.currentTimeMillis() / 1000L - 5;
      startPackageReceiver();
    }
    // If all-files access is missing now, filesWatched stays false and a later start command
    // retries this block.
    if (!filesWatched && ApkGuard.allFiles(this)) {
      filesWatched = true;
      // Resets the window so the first media query does not reach back to when the service first
      // started.
      lastMediaCheckSec = System.currentTimeMillis() / 1000L - 5;
      startFileObservers();
      startMediaObserver();
      startDownloadReceiver();
    }
    return START_STICKY;
  }

  private void startForegroundCompat() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26 && nm != null) {
      NotificationChannel ch = new NotificationChannel("apk_guard_watch",
        "APK install protection", NotificationManager.IMPORTANCE_MIN);
      nm.createNotificationChannel(ch);
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(this, "apk_guard_watch")
      : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
     .setContentTitle("RATGuard is watching for APK downloads")
     .setContentText("APKs are scanned before you install them, and new apps are checked after install")
     .setOngoing(true);
    Notification n = b.build();
    // From API 34 the three-argument form passes the special-use foreground type.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(NOTIF_ID, n);
    }
  }

  /**
   * Observers are not recursive and the list is built once, so directories created later are not
   * watched. CREATE can fire before any bytes are written; the stability poll in onApk waits those
   * out.
   */
  private void startFileObservers() {
    // Only names ending in .apk are handled.
    for (final File dir : watchDirs()) {
      FileObserver o = new FileObserver(dir.getAbsolutePath(),
          FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
        @Override public void onEvent(int event, String path) {
          if (path == null) return;
          String lower = path.toLowerCase(Locale.ROOT);
          if (!lower.endsWith(".apk")) return;
          // The event path is relative to the watched directory, so it is joined to dir.
          onApk(new File(dir, path).getAbsolutePath(), null, null, null);
        }
      };
      o.startWatching();
      observers.add(o);
    }
  }

  /**
   * Only existing directories are returned. Download's direct subfolders are added as well, but
   * only one level deep, and they are listed at call time only.
   */
  static List<File> watchDirs() {
    List<File> out = new ArrayList<>();
    File root = Environment.getExternalStorageDirectory();
    String[] rels = {
      "Download",
      "Documents",
      "Bluetooth",
      "Telegram/Telegram Documents",
      "Android/media/org.telegram.messenger/Telegram/Telegram Documents",
      "WhatsApp/Media/WhatsApp Documents",
      "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents",
      "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents",
      "Xender/other",
      "SHAREit/files",
      "UCDownloads",
      "MIUI/Browser/downloads",
      "Quark/Download",
    };
    for (String r : rels) {
      File f = new File(root, r);
      if (f.isDirectory()) out.add(f);
    }
    // Also watch every subfolder of Download.
    File dl = new File(root, "Download");
    // listFiles returns null when Download is missing or unreadable, which the check below allows
    // for.
    File[] children = dl.listFiles();
    if (children != null) for (File c : children) {
      if (c.isDirectory()) out.add(c);
    }
    return out;
  }

  private void startMediaObserver() {
    // Change callbacks arrive on the main looper and are forwarded to the handler thread, so
    // queries stay off the main thread and run serially with onApk polls.
    Handler h = new Handler(Looper.getMainLooper());
    mediaObserver = new ContentObserver(h) {
      @Override public void onChange(boolean selfChange) {
        handler.post(new Runnable() { @Override public void run() { checkMedia(); }});
      }
    };
    try {
      getContentResolver().registerContentObserver(
        MediaStore.Files.getContentUri("external"), true, mediaObserver);
    } catch (Exception e) { /* ignore */ }
  }

  /**
   * Each query starts five seconds before the previous check time, so consecutive windows overlap:
   * a check at 1000 then one at 1003 queries from 995 and then from 998. Matches that repeat are
   * dropped by inFlight and seen.
   */
  private void checkMedia() {
    long since = lastMediaCheckSec - 5;
    lastMediaCheckSec = System.currentTimeMillis() / 1000L;
    // Also pull the download URL, referer and owner package where those columns exist.
    Uri u = MediaStore.Files.getContentUri("external");
    String sel = "(mime_type=? OR _display_name LIKE ?) AND date_added>=?";
    String[] args = new String[] { "application/vnd.android.package-archive", "%.apk", String.valueOf(since) };
    Cursor c = null;
    // Decides whether columns 1 to 3 are read below; the _data column is index 0 in both
    // projections.
    boolean hasExtras = true;
    try {
      try {
        c = getContentResolver().query(u,
          new String[]{ MediaStore.Files.FileColumns.DATA,
                        MediaStore.Downloads.DOWNLOAD_URI,
                        MediaStore.Downloads.REFERER_URI,
                        MediaStore.Downloads.OWNER_PACKAGE_NAME },
          sel, args, null);
      } catch (Exception projectionFail) {
        // Extra columns unavailable: re-query with just _data.
        hasExtras = false;
        // If this fallback query also throws, the outer catch ends the check silently.
        c = getContentResolver().query(u,
          new String[]{ MediaStore.Files.FileColumns.DATA },
          sel, args, null);
      }
      if (c == null) return;
      while (c.moveToNext()) {
        String path = c.getString(0);
        if (path == null) continue;
        String downloadUrl = hasExtras ? c.getString(1) : null;
        String referer = hasExtras ? c.getString(2) : null;
        String ownerPackage = hasExtras ? c.getString(3) : null;
        onApk(path, downloadUrl, referer, ownerPackage);
      }
    } catch (Exception ignored) {
    } finally { if (c != null) c.close(); }
  }

  /**
   * Registered on the first start regardless of all-files access, so post-install checks run even
   * without file watching. From API 33 the flag form registers it as exported.
   */
  private void startPackageReceiver() {
    try {
      pkgReceiver = new PostInstallReceiver();
      if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(pkgReceiver, PostInstallReceiver.filter(), Context.RECEIVER_EXPORTED);
      } else {
        registerReceiver(pkgReceiver, PostInstallReceiver.filter());
      }
    } catch (Exception ignored) {}
  }

  // The DownloadManager completion broadcast pairs the local path with the original URL
  // (COLUMN_URI), which is passed along with the APK.
  private void startDownloadReceiver() {
    downloadReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        // A missing extra yields -1, which the next line rejects.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0) return;
        DownloadManager dm = (DownloadManager) ctx.getSystemService(DOWNLOAD_SERVICE);
        Cursor c = null;
        try {
          c = dm.query(new DownloadManager.Query().setFilterById(id));
          // An empty cursor means the download record no longer exists.
          if (c == null || !c.moveToFirst()) return;
          String localUri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
          String mime = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
          String url = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
          if (localUri == null) return;
          String lower = localUri.toLowerCase(Locale.ROOT);
          // The MIME match accepts an APK saved without the .apk extension.
          if (lower.endsWith(".apk") || "application/vnd.android.package-archive".equals(mime)) {
            // getPath turns the local file URI into a filesystem path for onApk.
            String path = Uri.parse(localUri).getPath();
            // The COLUMN_URI source URL becomes downloadUrl; this source has no referer or owner
            // package.
            if (path != null) onApk(path, url, null, null);
          }
        } catch (Exception ignored) {
        } finally { if (c != null) c.close(); }
      }
    };
    IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(downloadReceiver, f, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(downloadReceiver, f);
    }
  }

  /**
   * Needs the handler from the first start and ApkGuard.enabled. The check polls every 1200 ms and
   * counts a file as stable when it exists, is non-empty, has the same size as the previous poll,
   * and was last modified over a second ago. lastSize starts at -1, so at least two polls (about
   * 2.4 s) are needed. After 90 unstable polls (about 108 s) the path is released without a
   * prompt.
   */
  private void onApk(final String path, final String downloadUrl, final String referer, final String ownerPackage) {
    if (handler == null || !ApkGuard.enabled(this)) return;
    if (!inFlight.add(path)) return;
    // One-element arrays give the anonymous Runnable mutable state across its reposts.
    final int[] tries = { 0 };
    final long[] lastSize = { -1 };
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        File f = new File(path);
        long size = f.length();
        boolean stable = f.isFile() && size > 0 && size == lastSize[0]
             && (System.currentTimeMillis() - f.lastModified() > 1000);
        lastSize[0] = size;
        if (!stable && ++tries[0] < 90) {
          handler.postDelayed(this, 1200);
          return;
        }
        // Released before the stability result is checked, so a later event for the same path can
        // start a fresh poll.
        inFlight.remove(path);
        if (!stable) return;
        // Size and modified time in the key let a replaced file under the same path be prompted
        // again.
        String key = path + ":" + size + ":" + f.lastModified();
        if (!seen.add(key)) return;
        // Record it as pending, then prompt a scan.
        ApkGuard.addPending(ApkWatcherService.this, path, downloadUrl, referer, ownerPackage);
        ApkGuard.promptScan(ApkWatcherService.this, path, downloadUrl, referer, ownerPackage);
      }
    }, 1200);
  }

  @Override public void onDestroy() {
    running = false;
    filesWatched = false;
    for (FileObserver o : observers) o.stopWatching();
    observers.clear();
    try { if (mediaObserver != null) getContentResolver().unregisterContentObserver(mediaObserver); } catch (Exception ignored) {}
    try { if (downloadReceiver != null) unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
    try { if (pkgReceiver != null) unregisterReceiver(pkgReceiver); } catch (Exception ignored) {}
    // quitSafely runs messages already due and drops delayed ones, so pending stability polls end
    // here.
    if (handlerThread != null) handlerThread.quitSafely();
    super.onDestroy();
  }
}
