package obb;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Names, places and checks the expansion files, and formats the download's progress.
 */
public final class ObbPaths {

  /**
   * The OBB folder: {@code <external storage>/Android/obb/<package>}.
   */
  public static File getObbFolder(Context context) {
    return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
  }

  public static String getExpansionFileName(Context context, boolean main, int version) {
    // For example main.3.<package>.obb; a patch file's name starts with "patch.".
    return (main ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
  }

  /**
   * Answers whether the file stands in the OBB folder with the given size; a file of another size
   * is deleted when deleteOnMismatch is set.
   */
  public static boolean isExpansionFileValid(Context context, String name, long size, boolean deleteOnMismatch) {
    File file = new File(getObbFolder(context), name);
    // A missing file is never valid, and only a size mismatch can delete a file.
    if (!file.exists()) {
      return false;
    }
    if (file.length() == size) {
      return true;
    }
    if (deleteOnMismatch) {
      file.delete();
    }
    return false;
  }

  /**
   * Hours, minutes and seconds, for example 1:05:09.
   */
  public static String formatTimeRemaining(long ms) {
    long seconds = ms / 1000;
    // Hours do not wrap, so 90,000 s shows 25:00:00.
    return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }

  /**
   * Megabytes done of the total, for example 12.50MB / 40.00MB.
   */
  public static String formatFraction(long done, long total) {
    // These are binary megabytes: 13,107,200 bytes shows 12.50MB. The device's locale picks the
    // decimal sign.
    return String.format("%.2fMB / %.2fMB", done / 1048576f, total / 1048576f);
  }
}
