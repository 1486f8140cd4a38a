package multidex;

import android.content.Context;

import java.io.File;

/**
 * Records whether the app's secondary dex files are loaded. Every VM from the app's
 * minSdkVersion 21 on (ART) loads all of an app's dex files itself, and so does the JVM.
 */
public final class MultiDexInstaller {
  public static boolean installed = true;

  public static void install(Context context, File sourceApk, File dataDir) {
    // Nothing is loaded here; the flag simply stays true.
    installed = true;
  }
}
