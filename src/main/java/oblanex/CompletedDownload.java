/*
 * Holds a pack's status, size and a name, and passes the code and pack name on to PackStatus.
 */
package oblanex;

public final class CompletedDownload extends PackStatus {
    public final int status;
    public final long size;
    public final String name;

    public CompletedDownload(long size, String packName, int code, int status, String name) {
        super(code, packName);
        this.status = status;
        this.size = size;
        this.name = name;
    }
}
