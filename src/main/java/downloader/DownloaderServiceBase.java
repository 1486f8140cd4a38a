/*
 * Runs the expansion-file download as a started service. onStartCommand keeps a single worker
 * thread, which sets the fetching state, asks LicenseServer for URLs, calls download and then
 * stops the service. Client messages are handled on the main looper and change the paused flag and
 * download flags under this object's lock, which wakes awaitLeave on the worker. Each state change
 * and each whole percent of progress is pushed to every registered client and redrawn in a single
 * notification.
 */
package downloader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import bridge.ExpansionFile;

import com.bradeno.kotor.AlarmReceiver;
import com.bradeno.kotor.DownloaderActivity;
import com.bradeno.kotor.KotorApplication;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import license.LicenseServer;

import obb.ObbPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the expansion files. Off the main thread it asks the licence server for the files'
 * URLs, then fetches each file that is not yet valid into the OBB folder. Its state (message 10,
 * "ESS") and progress (message 11, "EPR") go to every client messenger and to a notification that
 * opens the "EPI" PendingIntent. Clients send 2 pause, 3 flags ("EFL"), 4 continue and 6 their
 * messenger ("EMH").
 */
public class DownloaderServiceBase extends Service {
  /**
   * These two are return values of startDownloadIfNeeded, not states.
   */
  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int DOWNLOAD_REQUIRED = 2;
  /**
   * State codes are sent as "ESS". ServiceConnector compares the raw numbers 5, 6, 7 and 9, and
   * showNotification looks up a string named state_<code>, so each code set here needs that
   * resource.
   */
  public static final int STATE_FETCHING_URL = 2;
  public static final int STATE_DOWNLOADING = 4;
  public static final int STATE_COMPLETED = 5;
  public static final int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
  public static final int STATE_PAUSED_BY_REQUEST = 7;
  public static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
  public static final int STATE_FAILED_UNLICENSED = 15;
  public static final int STATE_FAILED = 19;
  /** The "EFL" flag that lets the download use cellular data. */
  public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;
  /**
   * The retry alarm is set after a failure with no connected network, one minute later.
   */
  public static final long RETRY_DELAY_MS = 60 * 1000;
  private static final String CHANNEL = "download";

  /**
   * A copy-on-write list lets send drop a dead client mid-loop, and lets the worker send while the
   * main thread adds clients.
   */
  public final List<Messenger> clients = new CopyOnWriteArrayList<>();
  public PendingIntent pendingIntent;
  /**
   * Written on the worker and read on the main thread when a client registers.
   */
  public volatile int state;
  public volatile DownloadProgressInfo progress;
  public Thread worker;
  private boolean paused;
  private int downloadFlags;
  private long reportedPercent;
  /**
   * Client messages run on the main thread, not the worker, so a pause can arrive while the worker
   * is reading.
   */
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

  /**
   * Starts the service with the PendingIntent under "EPI" unless every expansion file is valid.
   */
  public static int startDownloadIfNeeded(Context context, PendingIntent pendingIntent, Class serviceClass)
      throws PackageManager.NameNotFoundException {
    // Stops at the first missing or wrong-size file. download then checks every file again itself.
    for (ExpansionFile expected : DownloaderActivity.expansionFiles) {
      String name = ObbPaths.getExpansionFileName(context, expected.isMain, expected.fileVersion);
      // Passing false leaves a wrong-size file in place, so download can resume it from its
      // current length.
      if (!ObbPaths.isExpansionFileValid(context, name, expected.fileSize, false)) {
        context.startService(new Intent(context, serviceClass).putExtra("EPI", pendingIntent));
        return DOWNLOAD_REQUIRED;
      }
    }
    return NO_DOWNLOAD_REQUIRED;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Notification channels exist from API 26 on. Before that the builder without a channel is
    // used.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
          CHANNEL, getString(KotorApplication.config.getResourceId("string", "app_name")),
          NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start without the extra keeps the PendingIntent from an earlier start.
    if (intent != null && intent.hasExtra("EPI")) {
      pendingIntent = intent.getParcelableExtra("EPI");
    }
    // A start while the worker is alive only updates the PendingIntent. No second thread is
    // started then.
    if (worker == null || !worker.isAlive()) {
      worker = new Thread(this::checkLicenseAndDownload);
      worker.start();
    }
    // The system does not restart the service after killing it. It runs again only on a new start.
    return START_NOT_STICKY;
  }

  private void checkLicenseAndDownload() {
    setState(STATE_FETCHING_URL);
    String[] urls = LicenseServer.expansionUrls(this);
    // A null answer means no licence, and the files are left as they are.
    if (urls == null) {
      setState(STATE_FAILED_UNLICENSED);
    } else {
      download(urls);
    }
    // Runs after completion, failure or an unlicensed answer alike.
    stopSelf();
  }

  /**
   * Fetches each expansion file that is not yet valid from its URL (in the order of
   * DownloaderActivity.expansionFiles) into the OBB folder, on the calling thread. A pause drops
   * the connection; continuing asks for the rest of the file.
   */
  public void download(String[] urls) {
    ExpansionFile[] files = DownloaderActivity.expansionFiles;
    File folder = ObbPaths.getObbFolder(this);
    folder.mkdirs();
    // The total comes from the expected sizes, so the percent covers all files, including ones
    // already valid.
    long total = 0;
    for (ExpansionFile expected : files) {
      total += expected.fileSize;
    }
    long done = 0;
    long written = 0;
    long start = System.currentTimeMillis();
    // Reset so the first chunk of a new run is always reported.
    reportedPercent = -1;
    byte[] buffer = new byte[8192];
    try {
      for (int i = 0; i < files.length; i++) {
        String name = ObbPaths.getExpansionFileName(this, files[i].isMain, files[i].fileVersion);
        File file = new File(folder, name);
        // A file that already has the expected size is skipped without any request.
        boolean more = !ObbPaths.isExpansionFileValid(this, name, files[i].fileSize, false);
        while (more) {
          // Each connection, including the one after a pause, first waits here. awaitLeave then
          // sets STATE_DOWNLOADING.
          awaitLeave();
          HttpURLConnection connection = (HttpURLConnection) new URL(urls[i]).openConnection();
          // A partial file is resumed: with 40,000 bytes on disk, the request asks for
          // bytes=40000-.
          if (file.length() > 0) {
            connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
          }
          int code = connection.getResponseCode();
          if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + code + " from " + urls[i]);
          }
          more = false;
          // Output is appended only on a 206 reply. A 200 reply carries the whole file, so the
          // file is rewritten from byte 0.
          try (InputStream in = connection.getInputStream();
               OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL)) {
            for (int count; (count = in.read(buffer)) != -1; ) {
              // The pause flag is checked after every read of up to 8 KiB.
              if (isPaused()) {
                // the bytes just read are asked for again on continuing
                more = true;
                break;
              }
              out.write(buffer, 0, count);
              written += count;
              // done counts the finished files and file.length() counts this file's bytes so far,
              // resumed bytes included. written counts only this run's bytes, which is what the
              // speed is based on.
              reportProgress(done + file.length(), total, written, start);
            }
          } finally {
            connection.disconnect();
          }
        }
        // The size is checked after the loop because a stream that ends short of the full file
        // also ends the loop.
        if (!ObbPaths.isExpansionFileValid(this, name, files[i].fileSize, false)) {
          throw new IOException(name + " does not have the expected size");
        }
        // The expected size is added, so a file skipped as valid still counts toward done.
        done += files[i].fileSize;
      }
      setState(STATE_COMPLETED);
    } catch (IOException ex) {
      NetworkInfo network = activeNetwork();
      if (network != null && network.isConnected()) {
        setState(STATE_FAILED);
      } else {
        setState(STATE_PAUSED_NETWORK_UNAVAILABLE);
        scheduleRetry();
      }
    }
  }

  private boolean handleMessage(Message message) {
    switch (message.what) {
      case 2:
        setPaused(true);
        break;
      case 3:
        synchronized (this) {
          // The flags are replaced, not merged. notifyAll wakes awaitLeave so it checks the
          // cellular leave again.
          downloadFlags = message.getData().getInt("EFL");
          notifyAll();
        }
        break;
      case 4:
        setPaused(false);
        break;
      case 6:
        // A new client is sent the current state and progress at once, so a screen bound
        // mid-download shows them straight away.
        clients.add((Messenger) message.getData().getParcelable("EMH"));
        // 0 means no state has been set yet, so nothing is sent.
        if (state != 0) {
          setState(state);
        }
        if (progress != null) {
          sendProgress();
        }
        break;
    }
    return true;
  }

  private synchronized void setPaused(boolean paused) {
    this.paused = paused;
    notifyAll();
  }

  private synchronized boolean isPaused() {
    return paused;
  }

  /**
   * Holds while the download is paused, or on a cellular network without leave to use it.
   */
  private synchronized void awaitLeave() throws InterruptedIOException {
    // Runs on the worker under the lock. wait releases the lock, so the synchronized setters in
    // handleMessage can run, and their notifyAll makes this loop check again.
    while (true) {
      NetworkInfo network = activeNetwork();
      // Only a mobile network without the cellular flag blocks here. With no network at all the
      // loop goes on, and the connection then fails into download's catch.
      boolean needsCellularLeave = network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
          && (downloadFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0;
      if (!paused && !needsCellularLeave) {
        break;
      }
      // When both conditions hold, the paused-by-request state is the one shown.
      setState(paused ? STATE_PAUSED_BY_REQUEST : STATE_PAUSED_NEED_CELLULAR_PERMISSION);
      try {
        wait();
      } catch (InterruptedException ex) {
        // An interrupt becomes an IOException, which download's catch handles.
        throw new InterruptedIOException();
      }
    }
    setState(STATE_DOWNLOADING);
  }

  private NetworkInfo activeNetwork() {
    return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  /**
   * Sets an alarm that has AlarmReceiver start the download again.
   */
  private void scheduleRetry() {
    // The broadcast PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, so repeated retries
    // reuse one intent. Its extras are replaced by the latest PendingIntent.
    Intent retry = new Intent(this, AlarmReceiver.class).putExtra("EPI", pendingIntent);
    ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + RETRY_DELAY_MS,
        PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  private void setState(int newState) {
    state = newState;
    Bundle data = new Bundle(1);
    data.putInt("ESS", newState);
    // Clients hear the new state before the notification is redrawn.
    send(10, data);
    showNotification();
  }

  /**
   * Reports each whole percent of the download; speed is in bytes per ms.
   */
  private void reportProgress(long done, long total, long written, long start) {
    // The percent is integer division: with a total of 4,000,000 bytes, 1,999,999 done gives 49,
    // and the next report comes at 2,000,000.
    long percent = done * 100 / total;
    if (percent == reportedPercent) {
      return;
    }
    reportedPercent = percent;
    // Speed is in bytes per ms. Math.max avoids dividing by zero in the first millisecond.
    float speed = written / (float) Math.max(1, System.currentTimeMillis() - start);
    // The time left in ms is the remaining bytes divided by that speed.
    progress = new DownloadProgressInfo(total, done, (long) ((total - done) / speed), speed);
    sendProgress();
    showNotification();
  }

  private void sendProgress() {
    Bundle data = new Bundle(1);
    data.putParcelable("EPR", progress);
    send(11, data);
  }

  private void send(int what, Bundle data) {
    for (Messenger client : clients) {
      // Each client gets its own Message, since a sent Message cannot be sent again. All of them
      // share the one Bundle.
      Message message = Message.obtain(null, what);
      message.setData(data);
      try {
        client.send(message);
      } catch (RemoteException ex) {
        // A client whose process is gone is dropped. The copy-on-write list allows removing it
        // during the loop.
        clients.remove(client);
      }
    }
  }

  /**
   * Rebuilds and posts the notification under id 1, so each call replaces the previous one.
   */
  private void showNotification() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(getString(KotorApplication.config.getResourceId("string", "app_name")))
        .setContentText(getString(KotorApplication.config.getResourceId("string", "state_" + state)))
        .setContentIntent(pendingIntent)
        .setOnlyAlertOnce(true);
    // progress is read into a local once because the worker can replace it meanwhile.
    DownloadProgressInfo shown = progress;
    if (shown != null && state == STATE_DOWNLOADING) {
      // Sizes shifted by 8 fit into an int. The bar is shown only while downloading.
      builder.setProgress((int) (shown.mOverallTotal >> 8), (int) (shown.mOverallProgress >> 8), false);
    }
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
  }
}
