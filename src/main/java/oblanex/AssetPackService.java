package oblanex;

import android.os.Bundle;

import logging.Logger;

import remote.ServiceBridge;

/**
 * The app's side of the store's asset-pack service: the package it speaks for and the connection
 * the tasks call through.
 */
public final class AssetPackService {
    public static final Logger log = new Logger("AssetPackService");
    public final String packageName;
    public final ServiceBridge bridge;

    public AssetPackService(String packageName, ServiceBridge bridge) {
        this.packageName = packageName;
        this.bridge = bridge;
    }

    /**
     * The extras sent with every call: a new, empty Bundle each time.
     */
    public static Bundle callbackExtras() {
        // Each call gets a new Bundle, so no call's extras carry into another's.
        return new Bundle();
    }
}
