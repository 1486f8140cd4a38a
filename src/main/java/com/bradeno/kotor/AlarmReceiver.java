/*
 * Handles the broadcast by asking the downloader base to start the expansion download if one is
 * needed. It passes the pending intent from the "EPI" extra and the DownloaderService class.
 */
package com.bradeno.kotor;

import downloader.DownloaderServiceBase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A {@link BroadcastReceiver} that starts the expansion download when needed.
 */
public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    try {
      DownloaderServiceBase.startDownloadIfNeeded(context,
          (PendingIntent) intent.getParcelableExtra("EPI"), DownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is only logged, and the receiver returns normally.
      e.printStackTrace();
    }
  }

}
