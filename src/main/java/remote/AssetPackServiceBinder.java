package remote;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * The store's asset-pack service. Each call names the app's package, carries its request and the
 * client's extras, and is answered through the callback.
 */
public interface AssetPackServiceBinder {
    /**
     * A RemoteException means the binder call itself failed on the caller's side.
     */
    void notifyChunkTransferred(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) throws RemoteException;

    void getChunkFileDescriptor(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) throws RemoteException;

    void notifyModuleCompleted(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) throws RemoteException;

    void notifySessionFailed(String packageName, Bundle request, Bundle extras, AssetPackCallback callback) throws RemoteException;
}
