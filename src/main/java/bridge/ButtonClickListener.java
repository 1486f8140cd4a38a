/*
 * Handles a tap on one of the download screen's buttons by sending numbered messages to the
 * download service through activity.serviceStub. It also updates the screen at once instead of
 * waiting for the service's state reply.
 */
package bridge;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.bradeno.kotor.DownloaderActivity;

/**
 * The download screen's buttons: code 0 pauses or continues the download, 1 opens the Wi-Fi
 * settings and 2 lets the download use cellular data.
 */
public class ButtonClickListener implements View.OnClickListener {
  public final DownloaderActivity activity;
  public final int code;

  public ButtonClickListener(DownloaderActivity activity, int code) {
    this.activity = activity;
    this.code = code;
  }

  @Override
  public void onClick(View view) {
    switch (code) {
      case 0:
        // The current paused flag picks the message that flips it (4 continues, 2 pauses), and the
        // button is redrawn for the flipped state before the service answers.
        activity.serviceStub.send(activity.paused ? 4 : 2, null);
        activity.updatePauseButton(!activity.paused);
        break;
      case 1:
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        break;
      case 2:
        Bundle flags = new Bundle(1);
        // The flags go first (message 3 with "EFL" set to 1, the cellular flag), then 4 continues.
        // When the service's wait loop wakes, it sees the leave already in place.
        flags.putInt("EFL", 1);
        activity.serviceStub.send(3, flags);
        activity.serviceStub.send(4, null);
        // The approval view is hidden at once, without waiting for the service's next state
        // message.
        activity.cellularApprovalView.setVisibility(View.GONE);
        break;
    }
  }
}
