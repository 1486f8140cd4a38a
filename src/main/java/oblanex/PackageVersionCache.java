/*
 * Looks up the app's own version code from the package manager once and keeps it for later calls.
 */
package oblanex;

import android.content.Context;
import android.content.pm.PackageManager;

import logging.Logger;

public final class PackageVersionCache {
    public static final Logger log = new Logger("PackageStateCache");
    public final Context context;
    public int cachedVersionCode = -1;

    public PackageVersionCache(Context context) {
        this.context = context;
    }

    /**
     * -1 means the cache is unset. If the lookup fails, -1 is returned and the next call tries
     * again. The method is synchronized, so lookups never run concurrently.
     */
    public synchronized int getVersionCode() {
        if (cachedVersionCode == -1) {
            try {
                cachedVersionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                log.error("The current version of the app could not be retrieved");
            }
        }
        return cachedVersionCode;
    }
}
