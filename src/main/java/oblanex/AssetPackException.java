/*
 * Wraps a numeric asset pack error code in an ApiException whose status message is built from that
 * code. A code of 0 is rejected with IllegalArgumentException.
 */
package oblanex;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import errors.AssetPackErrorMessages;

import java.util.Locale;

public final class AssetPackException extends ApiException {
    public AssetPackException(int errorCode) {
        super(new Status(errorCode, describe(errorCode)));
        // The check can only follow super(), which the language requires first, so describe has
        // already run by then.
        if (errorCode == 0) {
            throw new IllegalArgumentException("errorCode should not be 0.");
        }
    }

    /**
     * Gives "Asset Pack Download Error(code): " followed by the table's message and its reference
     * anchor. When the code has no entry in the message table, nothing follows the colon.
     */
    private static String describe(int errorCode) {
        String description = !AssetPackErrorMessages.messages.containsKey(errorCode)
                ? ""
                : AssetPackErrorMessages.messages.get(errorCode)
                + " (https://developer.android.com/reference/com/google/android/play/core/oblanex/model/AssetPackErrorCode.html#"
                + AssetPackErrorMessages.urls.get(errorCode) + ")";
        return String.format(Locale.getDefault(), "Asset Pack Download Error(%d): %s", errorCode, description);
    }
}
