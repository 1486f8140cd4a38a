package oblanex;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.AssetPackCallback;

/**
 * Completes a task's source with the service's answer: kind 1 with the chunk's file descriptor,
 * kinds 2 and 3 with null. An error answer fails it with an AssetPackException of its code.
 */
public class TaskCallback implements AssetPackCallback {
    public final AssetPackService service;
    public final TaskCompletionSource completionSource;
    public final int kind;

    public TaskCallback(AssetPackService service, TaskCompletionSource completionSource, int kind) {
        this.service = service;
        this.completionSource = completionSource;
        this.kind = kind;
    }

    @Override
    public void onResult(Bundle result) {
        // The trySet methods leave an already completed task as it is, so a second answer is
        // ignored.
        completionSource.trySetResult(kind == 1 ? result.getParcelable("chunk_file_descriptor") : null);
    }

    @Override
    public void onError(Bundle error) {
        // A missing "error_code" gives code 0.
        completionSource.trySetException(new AssetPackException(error.getInt("error_code")));
    }
}
