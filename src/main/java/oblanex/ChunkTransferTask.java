/*
 * Makes one binder call about a single chunk of a module slice in a session, picked by the
 * operation code: 0 reports the chunk as transferred, and any other value asks for the chunk's
 * file descriptor. Both branches send the same bundle of session id, module name, slice id and
 * chunk number under the service's package name. The reply goes to a TaskCallback bound to
 * completionSource. A RemoteException is logged and turns into a failed completionSource.
 */
package oblanex;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.AssetPackServiceBinder;
import remote.RemoteTask;

public final class ChunkTransferTask extends RemoteTask {
    public final AssetPackService service;
    public final String moduleName;
    public final String sliceId;
    public final int chunkNumber;
    public final int sessionId;
    /**
     * This is the source that the callback and the failure path settle. It is separate from the
     * source handed to the superclass constructor.
     */
    public final TaskCompletionSource completionSource;
    public final int operation;

    public ChunkTransferTask(AssetPackService assetPackService, TaskCompletionSource taskCompletionSource, int sessionId, String moduleName, String sliceId, int chunkNumber, TaskCompletionSource completionSource, int operation) {
        super(taskCompletionSource);
        this.operation = operation;
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.sliceId = sliceId;
        this.chunkNumber = chunkNumber;
        this.completionSource = completionSource;
        this.service = assetPackService;
    }

    @Override
    public final void execute() {
        // Only 0 selects the transfer notice, so every other value falls to the descriptor
        // request, not only 1.
        switch (this.operation) {
            case 0:
                try {
                    AssetPackServiceBinder binder = this.service.bridge.binder;
                    String packageName = this.service.packageName;
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", this.sessionId);
                    bundle.putString("module_name", this.moduleName);
                    bundle.putString("slice_id", this.sliceId);
                    bundle.putInt("chunk_number", this.chunkNumber);
                    // The callback's last argument differs by branch: 2 here and 1 for the
                    // descriptor request.
                    binder.notifyChunkTransferred(packageName, bundle, AssetPackService.callbackExtras(), new TaskCallback(this.service, this.completionSource, 2));
                } catch (RemoteException e) {
                    AssetPackService.log.errorWithCause(e, "notifyChunkTransferred");
                    // The task source fails, as for the descriptor request below, so no caller waits
                    // on it for ever.
                    this.completionSource.trySetException(new RuntimeException(e));
                }
                break;
            default:
                try {
                    AssetPackServiceBinder binder = this.service.bridge.binder;
                    String packageName = this.service.packageName;
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", this.sessionId);
                    bundle.putString("module_name", this.moduleName);
                    bundle.putString("slice_id", this.sliceId);
                    bundle.putInt("chunk_number", this.chunkNumber);
                    binder.getChunkFileDescriptor(packageName, bundle, AssetPackService.callbackExtras(), new TaskCallback(this.service, this.completionSource, 1));
                    break;
                } catch (RemoteException remoteException) {
                    // Unlike the other branch, the log records the request's fields rather than
                    // the exception.
                    AssetPackService.log.error("getChunkFileDescriptor(%s, %s, %d, session=%d)", this.moduleName, this.sliceId, this.chunkNumber, this.sessionId);
                    this.completionSource.trySetException(new RuntimeException(remoteException));
                    break;
                }
        }
    }
}
