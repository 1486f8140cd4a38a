/*
 * Links the download screen to the download service. When the service connects, its binder is
 * wrapped and handed to the activity. The client messenger then receives state and progress
 * messages on the main thread and updates the screen. Reaching state 5 starts KotorAsyncTask as
 * task 3, which chooses between the game and the copy screen.
 */
package obb;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import app.kotor.bridge.KotorAsyncTask;

import com.bradeno.kotor.DownloaderActivity;
import com.bradeno.kotor.DownloaderService;
import com.bradeno.kotor.KotorApplication;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * Joins the download screen to the download service: hands the service the screen's messenger
 * once bound, and shows the state and progress the service sends back.
 */
public class ServiceConnector {
  /**
   * Messages that arrive while this is null are ignored.
   */
  public DownloaderActivity activity;
  public boolean bound;
  public final Class serviceClass = DownloaderService.class;
  public final Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
  public final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      if (activity != null) {
        activity.sendMessenger(new Messenger(binder));
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  public ServiceConnector(DownloaderActivity activity) {
    this.activity = activity;
  }

  private boolean handleMessage(Message message) {
    DownloaderActivity screen = activity;
    if (screen == null) {
      return true;
    }
    Bundle data = message.getData();
    // Message 10 carries a state under "ESS" and 11 carries progress under "EPR", matching the
    // service.
    if (message.what == 10) {
      int state = data.getInt("ESS");
      screen.statusText.setText(KotorApplication.config.getResourceId("string", "state_" + state));
      // State 9 asks for cellular leave, so the dashboard is swapped for the approval view.
      boolean askCellular = state == 9;
      screen.dashboardView.setVisibility(askCellular ? View.GONE : View.VISIBLE);
      screen.cellularApprovalView.setVisibility(askCellular ? View.VISIBLE : View.GONE);
      // 6, 7 and 9 are the paused states, so the pause button shows as paused for them.
      screen.updatePauseButton(state == 6 || state == 7 || state == 9);
      if (state == 5) {
        // Each state-5 message starts a new task.
        new KotorAsyncTask(screen, 3).execute(new Object());
      }
    } else if (message.what == 11) {
      // The class loader must be set before reading the parcelable. Without it, unparceling
      // DownloadProgressInfo fails to find the class.
      data.setClassLoader(DownloadProgressInfo.class.getClassLoader());
      screen.updateProgress((DownloadProgressInfo) data.getParcelable("EPR"));
    }
    return true;
  }
}
