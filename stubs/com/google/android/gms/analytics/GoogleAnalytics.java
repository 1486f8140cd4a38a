package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service, which no registry serves: it hands out trackers that send
 * nothing anywhere.
 */
public class GoogleAnalytics {
  private static GoogleAnalytics instance;

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  /**
   * A tracker set up by the given XML resource.
   */
  public Tracker newTracker(int configResId) {
    // configResId is ignored, unlike in the library.
    return new Tracker();
  }
}
