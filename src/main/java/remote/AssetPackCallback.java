package remote;

import android.os.Bundle;

/**
 * How the asset-pack service answers a call: a result, or an error with its "error_code".
 */
public interface AssetPackCallback {
    void onResult(Bundle result);

    /**
     * The error Bundle holds its code as an int under "error_code".
     */
    void onError(Bundle error);
}
