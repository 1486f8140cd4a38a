/*
 * Sets up the process at start. It installs extra dex files unless they are already installed,
 * builds the shared AppConfig from the package name and the BuildConfig DEBUG flag, and creates an
 * analytics tracker from the kotor_tracker XML resource. Views and activities resolve their
 * resources through the static config set here.
 */
package com.bradeno.kotor;

import multidex.MultiDexInstaller;

import config.AppConfig;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.reflect.Field;

public class KotorApplication extends Application {
  public static AppConfig config;
  public Tracker analyticsTracker = null;

  @Override
  public final void onCreate() {
    super.onCreate();
    
    // If getApplicationInfo throws, the install is skipped. An install failure is rethrown as a
    // RuntimeException, which stops startup.
    if(!MultiDexInstaller.installed) {
      // Per-process code for multidexing
      ApplicationInfo info = null;
      try {
        info = getApplicationInfo();
      }
      catch(RuntimeException rex) {
        info = null;
      }
      try {
        if(info != null) {
          MultiDexInstaller.install(this, new File(info.sourceDir), new File(info.dataDir));
        }
      }
      catch(Exception ex) {
        throw new RuntimeException("MultiDex installation failed (" + ex.getMessage() + ").");
      }
    }

    try {
      AppConfig ac = new AppConfig();
      ac.packageName = getPackageName();
      // DEBUG is read by reflection from the package's BuildConfig. If any step fails, config
      // stays null and the tracker below is never created.
      Class mainClass = Class.forName(ac.packageName + ".BuildConfig");
      Field mainField = mainClass.getField("DEBUG");
      ac.debuggable = mainField.getBoolean(mainClass);
      config = ac;
    } catch (Exception ex) {
    }
    
    GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
    try {
      analyticsTracker = ga.newTracker(config.getResourceId("xml", "kotor_tracker"));
    } catch(Exception ex) {
    }
  }

}
