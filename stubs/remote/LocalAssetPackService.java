package remote;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's asset-pack service, a host program that is not part of this project.
 * It serves the chunk files it is given, answers -4 (DOWNLOAD_NOT_FOUND) for any other chunk,
 * and acknowledges each notification.
 */
public final class LocalAssetPackService implements AssetPackServiceBinder {
    private final Map<String, File> chunks = new HashMap<>();

    public void putChunk(int sessionId, String moduleName, String sliceId, int chunkNumber, File file) {
        chunks.put(sessionId + "/" + moduleName + "/" + sliceId + "/" + chunkNumber, file);
    }

    @Override
    public void getChunkFileDescriptor(String packageName, Bundle request, Bundle extras, AssetPackCallback callback)
            throws RemoteException {
        File file = chunks.get(request.getInt("session_id") + "/" + request.getString("module_name") + "/"
                + request.getString("slice_id") + "/" + request.getInt("chunk_number"));
        if (file == null) {
            Bundle error = new Bundle();
            error.putInt("error_code", -4);
            callback.onError(error);
            return;
        }
        Bundle result = new Bundle();
        try {
            result.putParcelable("chunk_file_descriptor", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (FileNotFoundException ex) {
            throw new RemoteException(ex.getMessage());
        }
        callback.onResult(result);
    }

    @Override
    public void notifyChunkTransferred(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) {
        callback.onResult(new Bundle());
    }

    @Override
    public void notifyModuleCompleted(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) {
        callback.onResult(new Bundle());
    }

    @Override
    public void notifySessionFailed(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) {
        callback.onResult(new Bundle());
    }
}
