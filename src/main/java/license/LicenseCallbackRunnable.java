/*
 * Wraps a Messenger so that one call sends a numbered message with an optional Bundle. The
 * messenger field must be set before send is called.
 */
package license;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends the activity's messages to the download service's messenger.
 */
public class LicenseCallbackRunnable {
  public final int id;
  public Messenger messenger;

  public LicenseCallbackRunnable(int id) {
    this.id = id;
  }

  public void send(int what, Bundle data) {
    Message message = Message.obtain(null, what);
    message.setData(data);
    try {
      messenger.send(message);
    } catch (RemoteException ex) {
      // A failed send is only printed, and the caller is not told.
      ex.printStackTrace();
    }
  }
}
