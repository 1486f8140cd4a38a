package com.bradeno.kotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part that Robolectric leaves out: creates the service an activity starts from
 * the started intent and lets binds reach that service's binder.
 */
final class Host {
  /**
   * Static so tests can reach it. launch() resets it, so a service from an earlier test never
   * leaks in.
   */
  static DownloaderService service;

  /** Starts the launcher activity as Android does, then lets the started service's work end. */
  static Activity launch() throws Exception {
    service = null;
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class comes from the manifest's launch intent, as on a device.
    Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).create();
    // onCreate may start the service. It is served before start(), so binds made later find its
    // binder.
    serveStartedService();
    if (service == null) {
      // a bind without BIND_AUTO_CREATE reaches no service that isn't running
      shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloaderService.class));
    }
    Activity activity = controller.start().resume().visible().get();
    if (service != null) {
      // Waits for the service's work to end before the caller asserts.
      service.worker.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Creates the service the app last started, serves its binder and hands it the started intent. */
  static void serveStartedService() {
    Application app = RuntimeEnvironment.getApplication();
    Intent started = shadowOf(app).getNextStartedService();
    if (started != null) {
      ServiceController<DownloaderService> controller = Robolectric.buildService(DownloaderService.class, started).create();
      // Robolectric routes no bind to a service by itself, so the binder is registered for the
      // started component.
      shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), controller.get().onBind(started));
      controller.startCommand(0, 1);
      service = controller.get();
    }
  }

  /** Runs the main looper until the condition holds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 1000 rounds of 5 ms plus looper time, and then the assert fails.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
