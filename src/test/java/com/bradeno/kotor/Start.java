/*
 * Launches through Host.launch, so any service the launcher starts is created and its work
 * finished first. It then walks the window's views depth first and prints the text of each shown,
 * non-empty TextView.
 */
package com.bradeno.kotor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Activity screen = Host.launch();
    System.out.println(screen.getClass().getSimpleName() + " shows:");
    print(screen.getWindow().getDecorView());
  }

  private static void print(View view) {
    // isShown is false for a view hidden directly or through an ancestor, so only visible text is
    // printed.
    if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      print(((ViewGroup) view).getChildAt(i));
    }
  }
}
