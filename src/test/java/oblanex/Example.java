/*
 * Drives the asset-pack tasks against a LocalAssetPackService holding one chunk file and prints
 * each outcome. Each task gets a TaskCompletionSource whose task reports the result. A
 * ChunkTransferTask with last argument 1 asks for the file descriptor, and one with 0 reports the
 * chunk as transferred.
 */
package oblanex;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.LocalAssetPackService;
import remote.ServiceBridge;

/**
 * The asset-pack library on the stand-in store service: asks for a chunk's file descriptor,
 * reports the chunk transferred and the module completed, and prints how each task ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        File chunk = File.createTempFile("chunk", ".bin");
        Files.write(chunk.toPath(), "the bytes of chunk 0".getBytes());
        LocalAssetPackService store = new LocalAssetPackService();
        // The key (session 1, module "levels", slice "slice0", chunk 0) must match the
        // ChunkTransferTask arguments below, or the store answers error -4.
        store.putChunk(1, "levels", "slice0", 0, chunk);
        AssetPackService service = new AssetPackService("com.bradeno.kotor", new ServiceBridge(store));

        TaskCompletionSource descriptor = new TaskCompletionSource();
        new ChunkTransferTask(service, new TaskCompletionSource(), 1, "levels", "slice0", 0, descriptor, 1).execute();
        print("getChunkFileDescriptor", descriptor.getTask());
        // getResult throws unless the task succeeded, so reading the descriptor here also requires
        // the lookup to have worked.
        ParcelFileDescriptor file = (ParcelFileDescriptor) descriptor.getTask().getResult();
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            System.out.println("  the descriptor reads: " + new String(in.readAllBytes()));
        }

        TaskCompletionSource transferred = new TaskCompletionSource();
        new ChunkTransferTask(service, new TaskCompletionSource(), 1, "levels", "slice0", 0, transferred, 0).execute();
        print("notifyChunkTransferred", transferred.getTask());

        TaskCompletionSource completed = new TaskCompletionSource();
        new ModuleCompletedTask(service, new TaskCompletionSource(), 1, "levels", completed, 1).execute();
        print("notifyModuleCompleted", completed.getTask());
    }

    private static void print(String call, Task task) {
        // Completion is checked first because getResult and getException only describe a finished
        // task.
        System.out.println(call + ": " + (!task.isComplete() ? "still open"
                : task.isSuccessful() ? "completed with " + task.getResult() : "failed: " + task.getException().getMessage()));
    }
}
