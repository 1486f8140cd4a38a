/*
 * Carries a status, size and name, and passes the code and pack name on to PackStatus.
 */
package oblanex;

public final class PendingDownload extends PackStatus {
    public final int status;
    public final long size;
    public final String name;

    public PendingDownload(long size, String packName, int code, int status, String name) {
        super(code, packName);
        this.status = status;
        this.size = size;
        this.name = name;
    }
}
