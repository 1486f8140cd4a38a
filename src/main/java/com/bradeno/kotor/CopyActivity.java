package com.bradeno.kotor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bridge.CopyDataTask;

/**
 * A sub-class of {@link Activity} with a custom implementation for creating a view to show copying data to phone task.
 */
public class CopyActivity extends Activity {
    /**
     * The content view of the download UI
     */
    public ProgressBar progressBar;
    /**
     * The content view of the download UI
     */
    public TextView statusText;
    /**
     * The content view of the download UI
     */
    public TextView progressAsFraction;
    /**
     * The content view of the download UI
     */
    public TextView progressAsPercentage;
    /**
     * The content view of the download UI
     */
    public TextView progressAverageSpeed;
    /**
     * The content view of the download UI
     */
    public TextView progressTimeRemaining;

    /**
     * Reuses the downloader layout to show copy progress, so the same view ids must exist in it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Any failure in lookup or casting aborts setup silently, leaving the screen without the
        // copy task started.
        try {
            super.onCreate(savedInstanceState);
            setContentView(KotorApplication.config.getResourceId("layout", "downloader"));
            progressBar = (ProgressBar) findViewById(KotorApplication.config.getResourceId("id", "progressBar"));
            statusText = (TextView) findViewById(KotorApplication.config.getResourceId("id", "statusText"));
            progressAsFraction = (TextView) findViewById(
                    KotorApplication.config.getResourceId("id", "progressAsFraction"));
            progressAsPercentage = (TextView) findViewById(
                    KotorApplication.config.getResourceId("id", "progressAsPercentage"));
            progressAverageSpeed = (TextView) findViewById(
                    KotorApplication.config.getResourceId("id", "progressAverageSpeed"));
            progressTimeRemaining = (TextView) findViewById(
                    KotorApplication.config.getResourceId("id", "progressTimeRemaining"));
            Button btPause = (Button) findViewById(KotorApplication.config.getResourceId("id", "pauseButton"));
            // Copying cannot be paused, so the pause button from the shared layout is hidden.
            btPause.setVisibility(View.GONE);
            statusText.setText(KotorApplication.config.getResourceId("string", "text_copying_data"));
            // The activity is passed twice: as the task's context and as the owner of the progress
            // views the task updates.
            new CopyDataTask(this, this).execute();
        } catch (Exception ex) {
            return;
        }
    }
}
