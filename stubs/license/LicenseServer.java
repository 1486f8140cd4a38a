package license;

import android.content.Context;

/**
 * Stand-in for the store's licence server, which can't be had here. It refuses every copy, so
 * it hands out no expansion file URLs.
 */
public final class LicenseServer {

  /**
   * Answers the URLs of the expansion files a bought copy downloads, or null when the copy is not
   * licensed.
   */
  public static String[] expansionUrls(Context context) {
    return null;
  }
}
