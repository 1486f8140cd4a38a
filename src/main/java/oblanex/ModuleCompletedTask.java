/*
 * Tells the asset pack service through its binder that one module of a session has completed,
 * sending the session id and module name under the app's package name. The reply goes to a
 * ModuleCompletionCallback, which also gets the session id, module name and chunk total. A
 * RemoteException is logged and fails completionSource.
 */
package oblanex;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.AssetPackServiceBinder;
import remote.RemoteTask;

public final class ModuleCompletedTask extends RemoteTask {
    public final AssetPackService service;
    public final String moduleName;
    public final int sessionId;
    /**
     * This value is not put in the request bundle; it only travels to the completion callback.
     */
    public final int totalChunks;
    public final TaskCompletionSource completionSource;

    public ModuleCompletedTask(AssetPackService assetPackService, TaskCompletionSource taskCompletionSource, int sessionId, String moduleName, TaskCompletionSource completionSource, int totalChunks) {
        super(taskCompletionSource);
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.completionSource = completionSource;
        this.totalChunks = totalChunks;
        this.service = assetPackService;
    }

    @Override
    public final void execute() {
        try {
            AssetPackServiceBinder binder = this.service.bridge.binder;
            String packageName = this.service.packageName;
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", this.sessionId);
            bundle.putString("module_name", this.moduleName);
            binder.notifyModuleCompleted(packageName, bundle, AssetPackService.callbackExtras(), new ModuleCompletionCallback(this.service, this.completionSource, this.sessionId, this.moduleName, this.totalChunks));
        } catch (RemoteException e) {
            AssetPackService.log.errorWithCause(e, "notifyModuleCompleted");
            // The task source fails so that nothing waiting on it stays pending.
            this.completionSource.trySetException(new RuntimeException(e));
        }
    }
}
