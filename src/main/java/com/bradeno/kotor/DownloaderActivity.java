/*
 * Checks at creation that each expected expansion file exists with its expected size, first
 * overwriting the default versions and sizes with integer resources. If a file is missing or
 * invalid, it asks the downloader base to start a download and keeps showing the progress UI; if
 * all files are valid, it runs a KotorAsyncTask with code 3. While visible it binds to the
 * connector's service, passing the connector's client messenger under "EMH", and on stop it
 * unbinds and finishes. updateProgress and updatePauseButton refresh the views that initViews
 * looks up.
 */
package com.bradeno.kotor;

import obb.ObbPaths;

import obb.ServiceConnector;

import downloader.DownloaderServiceBase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import bridge.ButtonClickListener;
import bridge.ExpansionFile;
import app.kotor.bridge.KotorAsyncTask;

import license.LicenseCallbackRunnable;

/**
 * Shows the progress of the expansion file download and starts the download
 * when the expansion files are missing.
 */
public class DownloaderActivity extends Activity {
  /**
   * The expected expansion files: size, version and whether it is the main file.
   */
  public static final ExpansionFile[] expansionFiles = {
      new ExpansionFile(687801613L, 3, true), new ExpansionFile(512860L, 4, false)};
  /**
   * The content view of the download UI
   */
  public ProgressBar progressBar;
  /**
   * The content view of the download UI
   */
  public TextView statusText;
  /**
   * The content view of the download UI
   */
  public TextView progressAsFraction;
  /**
   * The content view of the download UI
   */
  public TextView progressAsPercentage;
  /**
   * The content view of the download UI
   */
  public TextView progressAverageSpeed;
  /**
   * The content view of the download UI
   */
  public TextView progressTimeRemaining;

  /**
   * Looked up in initViews by the downloaderDashboard and approveCellular ids; this class only
   * stores both views.
   */
  public View dashboardView;
  public View cellularApprovalView;
  /**
   * The button that toggles the download's paused state.
   */
  public Button pauseButton;

  /**
   * The button that opens the Wi-Fi settings.
   */
  public Button wifiSettingsButton;
  /**
   * Last state passed to updatePauseButton; true means the button shows the resume label.
   */
  public boolean paused;
  public int retryCount;
  /**
   * Replaced by a new instance on each sendMessenger call and holds the service messenger given
   * there.
   */
  public LicenseCallbackRunnable serviceStub;
  /**
   * Created in initViews; onStart and onStop skip all binding work while it is still null.
   */
  public ServiceConnector connection;
  /**
   * Set true in onDestroy before the superclass call and never reset.
   */
  public boolean destroyed;

  /**
   * Each call creates a fresh ServiceConnector and inflates the layout again, so calling it twice,
   * as onCreate does when a download starts, replaces the earlier connector and views. A failed
   * lookup is swallowed, and fields after the failing one keep their previous values.
   */
  public final void initViews() {
    connection = new ServiceConnector(this);
    try {
      setContentView(KotorApplication.config.getResourceId("layout", "downloader"));

      progressBar = (ProgressBar) findViewById(KotorApplication.config.getResourceId("id", "progressBar"));
      statusText = (TextView) findViewById(KotorApplication.config.getResourceId("id", "statusText"));
      progressAsFraction = (TextView) findViewById(
          KotorApplication.config.getResourceId("id", "progressAsFraction"));
      progressAsPercentage = (TextView) findViewById(
          KotorApplication.config.getResourceId("id", "progressAsPercentage"));
      progressAverageSpeed = (TextView) findViewById(
          KotorApplication.config.getResourceId("id", "progressAverageSpeed"));
      progressTimeRemaining = (TextView) findViewById(
          KotorApplication.config.getResourceId("id", "progressTimeRemaining"));
      dashboardView = findViewById(KotorApplication.config.getResourceId("id", "downloaderDashboard"));
      cellularApprovalView = findViewById(KotorApplication.config.getResourceId("id", "approveCellular"));
      pauseButton = (Button) findViewById(KotorApplication.config.getResourceId("id", "pauseButton"));
      wifiSettingsButton = (Button) findViewById(
          KotorApplication.config.getResourceId("id", "wifiSettingsButton"));
    } catch (Exception ex) {
    }

    // Each button gets a ButtonClickListener bound to this activity with its own code: 0 for
    // pause, 1 for Wi-Fi settings, 2 for resume over cellular.
    pauseButton.setOnClickListener(new ButtonClickListener(this, 0));
    wifiSettingsButton.setOnClickListener(new ButtonClickListener(this, 1));

    // The resume-over-cellular button is optional here; a failed lookup or listener setup is
    // ignored.
    try {
      Button resumeOnCell = (Button) findViewById(
          KotorApplication.config.getResourceId("id", "resumeOverCellular"));
      resumeOnCell.setOnClickListener(new ButtonClickListener(this, 2));
    } catch (Exception ex) {
    }
  }

  /**
   * Speed is shown as mCurrentSpeed * 1000 / 1024 with two decimals, so a speed of 2048 is shown
   * as 2000.00 through the kilobytes_per_second format. A failure while formatting speed or time
   * is ignored and the bar is still updated.
   */
  public final void updateProgress(DownloadProgressInfo progress) {
    try {
      progressAverageSpeed.setText(getString(
          KotorApplication.config.getResourceId("string", "kilobytes_per_second"),
          String.format("%.2f", progress.mCurrentSpeed * 1000f / 1024f)));
      progressTimeRemaining.setText(getString(KotorApplication.config.getResourceId("string", "time_remaining"),
          ObbPaths.formatTimeRemaining(progress.mTimeRemaining)));
    } catch (Exception ex) {
    }
    // sizes are shifted down so they fit the progress bar's int range
    progressBar.setMax((int) (progress.mOverallTotal >> 8));
    // Progress uses the same shift as the maximum, so the ratio is kept: a total of 687801613
    // becomes 2686725.
    progressBar.setProgress((int) (progress.mOverallProgress >> 8));
    // The percentage is computed on the full long values and rounded down, so 343900806 of
    // 687801613 shows 49%. A zero total throws ArithmeticException.
    progressAsPercentage.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
    progressAsFraction.setText(ObbPaths.formatFraction(progress.mOverallProgress, progress.mOverallTotal));
  }

  /**
   * Wraps the given messenger in a new LicenseCallbackRunnable and sends message 6 with a
   * one-entry bundle. The bundle holds the connector's client messenger under "EMH", the same key
   * onStart puts on the bind intent.
   */
  public final void sendMessenger(Messenger msg) {
    serviceStub = new LicenseCallbackRunnable(1);
    serviceStub.messenger = msg;
    Bundle bundle = new Bundle(1);
    bundle.putParcelable("EMH", connection.clientMessenger);
    serviceStub.send(6, bundle);
  }

  /**
   * The state is stored before the button is touched, so paused stays current even if the resource
   * lookup fails.
   */
  public final void updatePauseButton(boolean paused) {
    this.paused = paused;
    try {
      int stringResourceID = paused ? KotorApplication.config.getResourceId("string", "text_button_resume")
          : KotorApplication.config.getResourceId("string", "text_button_pause");
      pauseButton.setText(stringResourceID);
    } catch (Exception ex) {
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // IMPORTANT!!! Need to disable timeouts
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Resource values overwrite the entries of the static array, so they last for the whole
    // process. If the main file lookup throws, the patch entry keeps its defaults too.
    ExpansionFile xf = expansionFiles[0];

    try {
      xf.fileVersion = getResources().getInteger(KotorApplication.config.getResourceId("integer", "main_obb_file_version"));
      xf.fileSize = getResources().getInteger(KotorApplication.config.getResourceId("integer", "main_obb_file_size"));

      xf = expansionFiles[1];

      xf.fileVersion = getResources().getInteger(KotorApplication.config.getResourceId("integer", "patch_obb_file_version"));
      xf.fileSize = getResources().getInteger(KotorApplication.config.getResourceId("integer", "patch_obb_file_size"));
    } catch (Exception ex) {
    }

    initViews();

    // test that we've got all the files we wanted.
    for (ExpansionFile test : expansionFiles) {
      // Files are checked in array order. The first missing or invalid file decides the outcome,
      // because every path after this check returns.
      String fileName = ObbPaths.getExpansionFileName(this, test.isMain, test.fileVersion);

      // A valid file moves the loop on to the next expected file.
      if (ObbPaths.isExpansionFileValid(this, fileName, test.fileSize, false)) {
        continue;
      }

      try {
        // The pending intent opens KOTOR; FLAG_UPDATE_CURRENT refreshes any existing one with
        // request code 0, and FLAG_MUTABLE leaves it changeable.
        Intent fileIntent = new Intent(this, KOTOR.class);
        PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, fileIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        int startResult = DownloaderServiceBase.startDownloadIfNeeded(this, pendingIntent, DownloaderService.class);
        // Any result other than NO_DOWNLOAD_REQUIRED means the service has work, so the views and
        // connector are rebuilt for onStart to bind.
        if (startResult != DownloaderServiceBase.NO_DOWNLOAD_REQUIRED) {
          // we need to kick off the download
          initViews();
          return;
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      // This is also reached when no download is required or the package lookup failed; the task
      // below still does not run.
      return;
    }

    // Reached only when every expected file passed the check.
    new KotorAsyncTask(this, 3).execute(new Object());
  }

  @Override
  public final void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  /**
   * Called when the activity is about to be shown.
   */
  @Override
  public final void onStart() {
    if (null != connection) {
      connection.activity = this;
      // Binding is attempted on every start, and the connector's client messenger travels in the
      // intent under "EMH".
      Intent bindIntent = new Intent(this, connection.serviceClass);

      bindIntent.putExtra("EMH", connection.clientMessenger);
      int flags = Context.BIND_DEBUG_UNBIND;

      if (bindService(bindIntent, connection.serviceConnection, flags)) {
        // Recorded only on success, so onStop unbinds only a connection that was actually bound.
        connection.bound = true;
      }
    }

    super.onStart();
  }

  /**
   * Called when the activity is no longer visible; unbinds from the service
   * and finishes the activity.
   */
  @Override
  public final void onStop() {
    if (null != connection) {
      if (connection.bound) {
        unbindService(connection.serviceConnection);
        connection.bound = false;
      }
      // Cleared so the connector no longer refers to a stopped activity.
      connection.activity = null;
    }
    super.onStop();
    // The activity finishes whenever it stops, so the next launch runs onCreate and the file check
    // again.
    finish();
  }
}
