package app.kotor.bridge;

import android.content.Intent;
import android.os.AsyncTask;

import bridge.ExpansionFile;

import com.bradeno.kotor.CopyActivity;
import com.bradeno.kotor.DownloaderActivity;
import com.bradeno.kotor.KOTOR;

import obb.ObbPaths;

import java.io.File;

/**
 * Task 3, the only one the app starts: once every expansion file is valid, checks off the main
 * thread whether each stands copied in the app's files folder with the size it has in the OBB
 * folder, then opens the game when all are copied and the copy screen otherwise.
 */
public class KotorAsyncTask extends AsyncTask<Object, Void, Boolean> {
  /**
   * The screen this task checks and later leaves; it is read on both threads.
   */
  public final DownloaderActivity activity;
  public final int task;

  public KotorAsyncTask(DownloaderActivity activity, int task) {
    this.activity = activity;
    this.task = task;
  }

  @Override
  protected Boolean doInBackground(Object... params) {
    // With no expansion files the loop is empty, so the result is true and the game opens.
    for (ExpansionFile expected : DownloaderActivity.expansionFiles) {
      String name = ObbPaths.getExpansionFileName(activity, expected.isMain, expected.fileVersion);
      File copy = new File(activity.getFilesDir(), name);
      // A copy whose length differs from the OBB file's counts as not copied, so a copy cut short
      // sends the user back to the copy screen.
      if (!copy.exists() || copy.length() != new File(ObbPaths.getObbFolder(activity), name).length()) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean allCopied) {
    // The screen may be gone by the time the check ends, and then nothing is opened.
    if (activity.destroyed) {
      return;
    }
    activity.startActivity(new Intent(activity, allCopied ? KOTOR.class : CopyActivity.class));
    activity.finish();
  }
}
