/*
 * Reports a failed session to the asset pack service through its binder, sending only the session
 * id under the app's package name. A TaskCallback with code 3, bound to completionSource, takes
 * the reply. A RemoteException is logged and fails that source instead.
 */
package oblanex;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.AssetPackServiceBinder;
import remote.RemoteTask;

public final class SessionFailedTask extends RemoteTask {
    public final AssetPackService service;
    public final int sessionId;
    /**
     * This is the source that the callback and the failure path settle. It is separate from the
     * one passed to the superclass.
     */
    public final TaskCompletionSource completionSource;

    public SessionFailedTask(AssetPackService assetPackService, TaskCompletionSource taskCompletionSource, int sessionId, TaskCompletionSource completionSource) {
        super(taskCompletionSource);
        this.sessionId = sessionId;
        this.completionSource = completionSource;
        this.service = assetPackService;
    }

    @Override
    public final void execute() {
        try {
            AssetPackServiceBinder binder = this.service.bridge.binder;
            String packageName = this.service.packageName;
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", this.sessionId);
            binder.notifySessionFailed(packageName, bundle, AssetPackService.callbackExtras(), new TaskCallback(this.service, this.completionSource, 3));
        } catch (RemoteException e) {
            AssetPackService.log.errorWithCause(e, "notifySessionFailed");
            // The task source fails so that nothing waiting on it stays pending.
            this.completionSource.trySetException(new RuntimeException(e));
        }
    }
}
