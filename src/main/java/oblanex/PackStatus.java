package oblanex;

/**
 * A pack's status code and name.
 */
public abstract class PackStatus {
    /**
     * Both fields are fixed when the status is made.
     */
    public final int code;
    public final String packName;

    public PackStatus(int code, String packName) {
        this.code = code;
        this.packName = packName;
    }
}
