/*
 * Copies every expected expansion file from the OBB folder into the app's files folder on a worker
 * thread. It uses one 64 KiB buffer and a byte count that runs across all files. Progress reaches
 * onProgressUpdate on the main thread at most once per whole percent, where it fills the copy
 * screen's bar and texts. onPostExecute then opens the game, or shows the failure text.
 */
package bridge;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bradeno.kotor.CopyActivity;
import com.bradeno.kotor.DownloaderActivity;
import com.bradeno.kotor.KOTOR;
import com.bradeno.kotor.KotorApplication;

import obb.ObbPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies each expansion file from the OBB folder into the app's files folder, showing its progress
 * on the copy screen, then opens the game.
 */
public class CopyDataTask extends AsyncTask<Void, Long, Boolean> {
  public final Context context;
  public final CopyActivity activity;

  public CopyDataTask(Context context, CopyActivity activity) {
    this.context = context;
    this.activity = activity;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    File folder = ObbPaths.getObbFolder(context);
    // The total is measured from the source files, so the percent reaches 100 only once every byte
    // of every file is copied.
    long total = 0;
    for (ExpansionFile expected : DownloaderActivity.expansionFiles) {
      total += new File(folder, ObbPaths.getExpansionFileName(context, expected.isMain, expected.fileVersion)).length();
    }
    long done = 0;
    // -1 forces a report on the first chunk. With 5 MiB done of 200 MiB, done*100/total is 2, and
    // nothing more is sent until it becomes 3.
    long reportedPercent = -1;
    long start = System.currentTimeMillis();
    byte[] buffer = new byte[65536];
    for (ExpansionFile expected : DownloaderActivity.expansionFiles) {
      String name = ObbPaths.getExpansionFileName(context, expected.isMain, expected.fileVersion);
      File copy = new File(context.getFilesDir(), name);
      try (InputStream in = new FileInputStream(new File(folder, name));
           OutputStream out = new FileOutputStream(copy)) {
        for (int count; (count = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
          done += count;
          // as the download service does, the screen is updated once per whole percent
          long percent = done * 100 / total;
          if (percent != reportedPercent) {
            reportedPercent = percent;
            publishProgress(done, total, System.currentTimeMillis() - start);
          }
        }
      } catch (IOException ex) {
        // The half-written copy is deleted and the task stops at this file. Copies that finished
        // before it stay in place.
        copy.delete();
        return false;
      }
    }
    return true;
  }

  /**
   * Shows bytes done, the total and the ms spent.
   */
  @Override
  protected void onProgressUpdate(Long... values) {
    long done = values[0];
    long total = values[1];
    // values[2] is in milliseconds, so speed is bytes per ms. Math.max keeps an early report from
    // dividing by zero.
    float speed = done / (float) Math.max(1, values[2]);
    // The bar counts in units of 256 bytes so sizes beyond int range fit: 3 GiB shifted by 8 is
    // 12,582,912.
    activity.progressBar.setMax((int) (total >> 8));
    activity.progressBar.setProgress((int) (done >> 8));
    activity.progressAsPercentage.setText(done * 100 / total + "%");
    activity.progressAsFraction.setText(ObbPaths.formatFraction(done, total));
    // Bytes per ms times 1000/1024 gives KiB per second, so 2048 bytes per ms shows 2000.00.
    activity.progressAverageSpeed.setText(context.getString(
        KotorApplication.config.getResourceId("string", "kilobytes_per_second"),
        String.format("%.2f", speed * 1000f / 1024f)));
    // Remaining bytes divided by bytes per ms gives the milliseconds that formatTimeRemaining
    // expects.
    activity.progressTimeRemaining.setText(context.getString(
        KotorApplication.config.getResourceId("string", "time_remaining"),
        ObbPaths.formatTimeRemaining((long) ((total - done) / speed))));
  }

  @Override
  protected void onPostExecute(Boolean copied) {
    if (copied) {
      activity.startActivity(new Intent(activity, KOTOR.class));
      activity.finish();
    } else {
      // On failure the copy screen stays open with the message, and nothing is retried here.
      activity.statusText.setText(KotorApplication.config.getResourceId("string", "text_copy_failed"));
    }
  }
}
