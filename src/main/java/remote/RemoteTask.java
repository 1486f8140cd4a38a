package remote;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * One call to the asset-pack service, with the source of the task that waits on it.
 */
public abstract class RemoteTask {
    public final TaskCompletionSource source;

    protected RemoteTask(TaskCompletionSource source) {
        this.source = source;
    }

    /**
     * This makes the call; whatever answers it completes source.
     */
    public abstract void execute();
}
