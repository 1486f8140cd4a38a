/*
 * Fills two lookup tables once, in the static initializer, mapping each asset-pack error code to a
 * readable message and to its constant's name. The codes are negative and not contiguous. A code
 * that is not listed, such as -8, gets null from both maps.
 */
package errors;

import java.util.HashMap;

/**
 * Each asset-pack error code's message, and the name of its constant for the reference link.
 */
public final class AssetPackErrorMessages {
    /**
     * These are raw maps keyed by boxed Integer. A lookup must use an Integer key, because a Long
     * of the same value finds nothing.
     */
    public static final HashMap messages = new HashMap();
    public static final HashMap urls = new HashMap();

    static {
        add(-1, "APP_UNAVAILABLE", "The app is not available to this user or device.");
        add(-2, "PACK_UNAVAILABLE", "The app has no asset pack of that name.");
        add(-3, "INVALID_REQUEST", "The request is not valid.");
        add(-4, "DOWNLOAD_NOT_FOUND", "No download of that asset pack was found.");
        add(-5, "API_NOT_AVAILABLE", "The asset-pack service is not available.");
        add(-6, "NETWORK_ERROR", "The network failed while the asset pack was fetched.");
        add(-7, "ACCESS_DENIED", "The app may not download asset packs now.");
        add(-10, "INSUFFICIENT_STORAGE", "There is not enough storage for the asset pack.");
        add(-11, "PLAY_STORE_NOT_FOUND", "The store app is not installed.");
        add(-12, "NETWORK_UNRESTRICTED", "The download waits for a network without limits.");
        add(-13, "APP_NOT_OWNED", "The app was not got from the store.");
        add(-14, "CONFIRMATION_NOT_REQUIRED", "No confirmation is needed for this download.");
        add(-15, "UNRECOGNIZED_INSTALLATION", "The store does not recognize this installation of the app.");
        add(-100, "INTERNAL_ERROR", "An unknown error occurred in the asset-pack service.");
    }

    /**
     * Both maps are filled together, so each listed code has both entries. A repeated code would
     * overwrite the earlier pair.
     */
    private static void add(int code, String constant, String message) {
        messages.put(code, message);
        urls.put(code, constant);
    }
}
