package oblanex;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.AssetPackServiceBinder;
import remote.RemoteTask;

/**
 * Reports to the service that the whole download session has failed.
 */
public final class SessionFailedTask extends RemoteTask {
    public final AssetPackService service;
    public final int sessionId;
    public final TaskCompletionSource completionSource;

    public SessionFailedTask(AssetPackService assetPackService, TaskCompletionSource taskCompletionSource, int sessionId, TaskCompletionSource completionSource) {
        super(taskCompletionSource);
        this.sessionId = sessionId;
        this.completionSource = completionSource;
        this.service = assetPackService;
    }

    @Override // remote.RemoteTask
    public final void execute() {
        AssetPackService assetPackService = this.service;
        try {
            AssetPackServiceBinder binder = assetPackService.bridge.binder;
            String packageName = assetPackService.packageName;
            int session = this.sessionId;
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", session);
            // Callback type 3 completes the task source with the result of this notification.
            binder.notifySessionFailed(packageName, bundle, AssetPackService.callbackExtras(), new TaskCallback(assetPackService, this.completionSource, 3));
        } catch (RemoteException e) {
            AssetPackService.log.errorWithCause(e, "notifySessionFailed");
            // The task source fails so that nothing waiting on it stays pending.
            this.completionSource.trySetException(new RuntimeException(e));
        }
    }
}
