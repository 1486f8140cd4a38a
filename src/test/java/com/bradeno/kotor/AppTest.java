/*
 * Checks three things under Robolectric. The application builds its config and analytics tracker,
 * and the launcher screen opens on its dashboard with the mobile-data prompt hidden. GameProgress
 * survives Java serialization, and gives an empty progress when its written version is changed.
 * The typefaced views upper-case their text, shrink the former lower-case letters with size spans
 * and use the bundled DejaVu font.
 */
package com.bradeno.kotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import app.kotor.bridge.PendingScore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startBuildsConfigAndShowsTheLauncherScreen() throws Exception {
    // The cast on the next lines only succeeds if Robolectric built the manifest's application as
    // a KotorApplication.
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("com.bradeno.kotor", KotorApplication.config.packageName);
    assertEquals(BuildConfig.DEBUG, KotorApplication.config.debuggable);
    assertNotNull(((KotorApplication) app).analyticsTracker);

    // Host.launch resolves the launcher intent itself, so this cast also checks that the launcher
    // activity is DownloaderActivity.
    DownloaderActivity screen = (DownloaderActivity) Host.launch();
    assertEquals(View.VISIBLE, screen.dashboardView.getVisibility());
    assertEquals(View.GONE, screen.cellularApprovalView.getVisibility());
    assertEquals("PAUSE", screen.pauseButton.getText().toString());
    assertEquals("DOWNLOAD OVER MOBILE DATA", ((TextView) screen.findViewById(R.id.resumeOverCellular)).getText().toString());
  }

  private static GameProgress readBack(byte[] bytes) throws Exception {
    return (GameProgress) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  @Test
  public void gameProgressReadsBackWhatItWrote() throws Exception {
    GameProgress progress = new GameProgress();
    progress.completedFiles.add("zz");
    PendingScore score = new PendingScore();
    score.name = "duel";
    score.score = 1234567890123L;
    progress.fileEntries.add(score);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(progress);
    }
    GameProgress read = readBack(bytes.toByteArray());
    assertEquals(Collections.singleton("zz"), read.completedFiles);
    PendingScore readScore = (PendingScore) read.fileEntries.getFirst();
    assertEquals("duel", readScore.name);
    assertEquals(1234567890123L, readScore.score);

    // version 2, one file, then the file's name "zz": written as version 3 it reads back empty
    byte[] unknown = bytes.toByteArray();
    // ISO-8859-1 maps each byte to one char, so the string index is also the byte index, and only
    // the first matched byte, the version, is overwritten.
    unknown[new String(unknown, StandardCharsets.ISO_8859_1).indexOf("\2\0\0\0\1\0\2zz")] = 3;
    read = readBack(unknown);
    // An unknown version must not throw; it reads back as a progress with both collections empty.
    assertTrue(read.completedFiles.isEmpty() && read.fileEntries.isEmpty());
  }

  @Test
  public void typefacedViewsShowLowerCaseAsSmallerCapitalsInTheirFont() {
    DownloaderActivity screen = Robolectric.buildActivity(DownloaderActivity.class).create().get();
    for (TextView view : new TextView[] {screen.statusText, screen.pauseButton}) {
      view.setText("Ab cd");
      // getText returns the transformed text, so it is already upper case and carries the spans
      // checked below.
      assertEquals("AB CD", view.getText().toString());
      Spanned text = (Spanned) view.getText();
      RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
      assertEquals(2, spans.length);
      // For "AB CD" the spans cover "B" (1 to 2) and "CD" (3 to 5), the letters that were lower
      // case; "A" and the space get none.
      assertArrayEquals(new int[] {1, 2, 3, 5}, new int[] {text.getSpanStart(spans[0]), text.getSpanEnd(spans[0]),
          text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])});
      assertEquals(0.8f, spans[0].getSizeChange(), 0f);
      ShadowLegacyTypeface font = Shadow.extract(view.getTypeface());
      assertEquals("fonts/DejaVuSans.ttf", font.getFontDescription().getFamilyName());
      // Null text must come back as empty text, so the case transform has to accept null.
      view.setText(null);
      assertEquals("", view.getText().toString());
    }
  }
}
