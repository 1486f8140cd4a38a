package remote;

/**
 * The connection to the store's asset-pack service.
 */
public final class ServiceBridge {
    public final AssetPackServiceBinder binder;

    /**
     * Any AssetPackServiceBinder can back it, including LocalAssetPackService.
     */
    public ServiceBridge(AssetPackServiceBinder binder) {
        this.binder = binder;
    }
}
