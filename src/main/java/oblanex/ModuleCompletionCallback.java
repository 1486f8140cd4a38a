package oblanex;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The service's answer to a module's completion; an error is logged with the module's session,
 * name and chunk count.
 */
public final class ModuleCompletionCallback extends TaskCallback {
    public final int sessionId;
    public final String moduleName;
    public final int totalChunks;

    public ModuleCompletionCallback(AssetPackService service, TaskCompletionSource completionSource, int sessionId, String moduleName, int totalChunks) {
        // With kind 2, a result completes the task with null.
        super(service, completionSource, 2);
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.totalChunks = totalChunks;
    }

    @Override
    public void onError(Bundle error) {
        // An error Bundle without "error_code" is logged as 0.
        AssetPackService.log.error("notifyModuleCompleted(session=%d, module=%s, chunks=%d): error %d",
                sessionId, moduleName, totalChunks, error.getInt("error_code"));
        super.onError(error);
    }
}
