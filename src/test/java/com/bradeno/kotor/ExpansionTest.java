/*
 * Runs the expansion download and copy flow against an HTTP server on the loopback address that
 * serves random bytes for the main and patch files. The declared sizes in the static
 * DownloaderActivity.expansionFiles are shrunk to the served lengths before each test and put back
 * after it, because every test shares that array. Host.launch starts the launcher and any service
 * it starts. Tests then call Host.service.download and run the main looper until the screen opens
 * CopyActivity or KOTOR.
 */
package com.bradeno.kotor;

import static com.bradeno.kotor.DownloaderActivity.expansionFiles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obb.ObbPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[][] served = {new byte[40000], new byte[30000]};
  /**
   * A field initializer runs before setUp overwrites the static sizes, so this keeps the real ones
   * for tearDown to restore.
   */
  private final long[] sizes = {expansionFiles[0].fileSize, expansionFiles[1].fileSize};
  private HttpServer server;
  /** When set, the first answer for the main file stops half way until this is counted down. */
  private volatile CountDownLatch hold;

  @Before
  public void setUp() throws IOException {
    for (int i = 0; i < 2; i++) {
      // Seeding with the index gives each file the same bytes on every run, while the two files
      // still differ.
      new Random(i).nextBytes(served[i]);
      expansionFiles[i].fileSize = served[i].length;
    }
    // Port 0 lets the system pick a free port; urls reads back the one it chose.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Any path other than /main is answered with the patch file.
      byte[] body = served[exchange.getRequestURI().getPath().equals("/main") ? 0 : 1];
      String range = exchange.getRequestHeaders().getFirst("Range");
      // Every non-digit is stripped from the header, so "bytes=20000-" gives a start of 20000.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      // Only a request for the main file with no Range header is cut short while hold is set. For
      // example, 20000 of 40000 bytes are sent, and a resumed request with a Range header is
      // served to the end.
      int half = hold != null && range == null && body == served[0] ? body.length / 2 : body.length;
      // The announced length is always the whole rest of the file, even when only half is written
      // before the handler waits.
      exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, from, half - from);
        out.flush();
        // After the half, the handler blocks up to 10 seconds for the test to count down; if the
        // wait times out, the rest is never written.
        if (half < body.length && hold.await(10, TimeUnit.SECONDS)) {
          out.write(body, half, body.length - half);
        }
      } catch (IOException | InterruptedException ex) {
        // the client dropped the connection
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
    for (int i = 0; i < 2; i++) {
      expansionFiles[i].fileSize = sizes[i];
    }
  }

  private String[] urls() {
    String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    return new String[] {base + "/main", base + "/patch"};
  }

  /**
   * Where the downloader is expected to put file i, under the name ObbPaths builds from the file's
   * main flag and version.
   */
  private File obb(int i) {
    return new File(ObbPaths.getObbFolder(app), name(i));
  }

  /**
   * Where the copy step is expected to put file i: the app's private files folder, under the same
   * name.
   */
  private File copy(int i) {
    return new File(app.getFilesDir(), name(i));
  }

  private String name(int i) {
    return ObbPaths.getExpansionFileName(app, expansionFiles[i].isMain, expansionFiles[i].fileVersion);
  }

  private static void write(File file, byte[] bytes) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  /**
   * The views upper-case what they show, so the string resource is upper-cased before it is
   * compared.
   */
  private boolean shows(TextView view, String name) {
    return view.getText().toString().equals(app.getString(KotorApplication.config.getResourceId("string", name)).toUpperCase());
  }

  private void useNetwork(int type) {
    // Installs a connected active network; only the type differs between the Wi-Fi and mobile-data
    // tests.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  private void downloadInBackground() {
    // download runs on its own thread so the test thread stays free to run the main looper while
    // it works.
    new Thread(() -> Host.service.download(urls())).start();
  }

  private Intent opened(Activity activity) throws InterruptedException {
    // Waits until the activity has started something, then takes that intent off the shadow's
    // queue.
    Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  private void assertDownloaded() throws IOException {
    assertArrayEquals(served[0], Files.readAllBytes(obb(0).toPath()));
    assertArrayEquals(served[1], Files.readAllBytes(obb(1).toPath()));
  }

  @Test
  public void launchingWithAFileMissingOrOfTheWrongSizeStartsTheService() throws Exception {
    // The main file is whole, but the patch holds 5 bytes instead of 30000, so the size check
    // fails and the service has to be started.
    write(obb(0), served[0]);
    write(obb(1), new byte[5]);
    Host.launch();
    assertEquals(KOTOR.class.getName(), shadowOf(Host.service.pendingIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void launchingWithEveryFileValidGoesOnToTheCopy() throws Exception {
    write(obb(0), served[0]);
    write(obb(1), served[1]);
    Activity screen = Host.launch();
    // No service was started, because both files have their declared sizes.
    assertNull(Host.service);
    assertEquals(CopyActivity.class.getName(), opened(screen).getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void theLicenceRefusalReachesTheScreen() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    // No download was started here, so the screen shows the service's licence refusal, and the
    // service stops itself and leaves a notification that opens its pending intent.
    assertTrue(shows(screen.statusText, "state_15"));
    assertTrue(shadowOf(Host.service).isStoppedBySelf());
    assertEquals(Host.service.pendingIntent,
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent);
  }

  @Test
  public void downloadWritesBothFilesWhileShowingProgress() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    // Wi-Fi is active before the download starts, so the download goes ahead without asking about
    // mobile data.
    useNetwork(ConnectivityManager.TYPE_WIFI);
    downloadInBackground();
    assertEquals(CopyActivity.class.getName(), opened(screen).getComponent().getClassName());
    assertDownloaded();
    assertTrue(shows(screen.statusText, "state_5"));
    assertEquals("100%", screen.progressAsPercentage.getText().toString());
    // The two files total 70000 bytes, and 70000 / 1048576 is about 0.067, which shows as 0.07MB.
    assertEquals("0.07MB / 0.07MB", screen.progressAsFraction.getText().toString());
    assertEquals(screen.progressBar.getMax(), screen.progressBar.getProgress());
  }

  @Test
  public void progressShowsFractionPercentSpeedAndTimeLeft() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    // 40L << 20 is 40 MB and 25L << 19 is 12.5 MB, so the fraction is 12.50MB / 40.00MB and 31.25%
    // shows as 31%. A speed of 2.048 bytes per ms is 2048 bytes per second, shown as 2.00 KB/S.
    // 3909000 ms is 3909 s, which is 1 h 5 min 9 s.
    screen.updateProgress(new DownloadProgressInfo(40L << 20, 25L << 19, 3909000, 2.048f));
    assertEquals("12.50MB / 40.00MB", screen.progressAsFraction.getText().toString());
    assertEquals("31%", screen.progressAsPercentage.getText().toString());
    assertEquals("2.00 KB/S", screen.progressAverageSpeed.getText().toString());
    assertEquals("TIME REMAINING: 1:05:09", screen.progressTimeRemaining.getText().toString());
  }

  @Test
  public void pauseHoldsTheDownloadAndContinueFinishesIt() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    useNetwork(ConnectivityManager.TYPE_WIFI);
    // Arms the server to stop the main file half way, so the pause happens at a known point: 20000
    // bytes on disk.
    hold = new CountDownLatch(1);
    downloadInBackground();
    Host.waitFor(() -> obb(0).length() == served[0].length / 2);
    screen.pauseButton.performClick();
    // Runs the click's queued work before the server is released, so the pause is in effect when
    // the rest of the body arrives.
    shadowOf(Looper.getMainLooper()).idle();
    hold.countDown();
    Host.waitFor(() -> shows(screen.statusText, "state_7"));
    // The rest of the body was sent, but after the pause it must not reach the file, which still
    // holds exactly 20000 bytes.
    assertEquals(served[0].length / 2, obb(0).length());
    assertEquals("RESUME", screen.pauseButton.getText().toString());

    // The same button now resumes; the server answers the resumed Range request from byte 20000 to
    // the end.
    screen.pauseButton.performClick();
    assertEquals(CopyActivity.class.getName(), opened(screen).getComponent().getClassName());
    assertDownloaded();
  }

  @Test
  public void onCellularDataTheDownloadWaitsForLeave() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    useNetwork(ConnectivityManager.TYPE_MOBILE);
    downloadInBackground();
    // On mobile data the download stops before writing anything, and the screen swaps its
    // dashboard for the approval prompt.
    Host.waitFor(() -> screen.cellularApprovalView.getVisibility() == View.VISIBLE);
    assertTrue(shows(screen.statusText, "state_9"));
    assertEquals(View.GONE, screen.dashboardView.getVisibility());
    assertFalse(obb(0).exists());
    screen.wifiSettingsButton.performClick();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

    // Approving mobile data resumes the download, which ends at the copy screen just as it does on
    // Wi-Fi.
    screen.findViewById(R.id.resumeOverCellular).performClick();
    assertEquals(CopyActivity.class.getName(), opened(screen).getComponent().getClassName());
    assertDownloaded();
  }

  @Test
  public void aLostConnectionSetsAnAlarmThatRestartsTheService() throws Exception {
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    // With no active network and the server stopped, download is called on the test thread and
    // fails to connect.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    String[] urls = urls();
    server.stop(0);
    Host.service.download(urls);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shows(screen.statusText, "state_6"));

    // Clears the services started so far, so the next one taken is the one the alarm starts.
    shadowOf(app).clearStartedServices();
    // Robolectric does not fire alarms by itself, so the scheduled alarm's PendingIntent is sent
    // by hand.
    shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent restart = shadowOf(app).getNextStartedService();
    assertEquals(DownloaderService.class.getName(), restart.getComponent().getClassName());
    // The restart intent carries the service's pending intent under the extra "EPI".
    assertEquals(Host.service.pendingIntent, restart.getParcelableExtra("EPI"));
  }

  @Test
  public void task3OpensTheGameOnceEveryFileIsCopied() throws Exception {
    // With both OBB files and both copies present and whole, launching skips the download and the
    // copy and opens the game.
    for (int i = 0; i < 2; i++) {
      write(obb(i), served[i]);
      write(copy(i), served[i]);
    }
    assertEquals(KOTOR.class.getName(), opened(Host.launch()).getComponent().getClassName());
  }

  @Test
  public void copyScreenCopiesBothFilesThenOpensTheGame() throws Exception {
    write(obb(0), served[0]);
    write(obb(1), served[1]);
    // setup() takes the activity through create, start, resume and visible, and the test expects
    // that to run the copy.
    CopyActivity screen = Robolectric.buildActivity(CopyActivity.class).setup().get();
    assertEquals(KOTOR.class.getName(), opened(screen).getComponent().getClassName());
    assertArrayEquals(served[0], Files.readAllBytes(copy(0).toPath()));
    assertArrayEquals(served[1], Files.readAllBytes(copy(1).toPath()));
    assertEquals("100%", screen.progressAsPercentage.getText().toString());
  }

  @Test
  public void copyingAMissingFileShowsTheFailureAndOpensNothing() throws Exception {
    write(obb(0), served[0]);
    // The patch OBB is missing, so the copy must fail, start nothing and leave no patch copy
    // behind.
    CopyActivity screen = Robolectric.buildActivity(CopyActivity.class).setup().get();
    Host.waitFor(() -> shows(screen.statusText, "text_copy_failed"));
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertFalse(copy(1).exists());
  }
}
