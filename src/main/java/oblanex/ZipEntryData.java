/*
 * An immutable record of one zip entry: its name, compressed size, compression method and raw
 * header bytes, plus two flags its producer sets.
 */
package oblanex;

/**
 * One zip local file header as ZipEntryParser collected it.
 */
public final class ZipEntryData {
    public final String name;
    public final long compressedSize;
    public final int compressionMethod;
    public final boolean incomplete;
    public final boolean invalidHeader;
    /**
     * The array is stored as given, not copied.
     */
    public final byte[] header;

    public ZipEntryData(String name, long compressedSize, int compressionMethod, boolean incomplete, boolean invalidHeader, byte[] header) {
        this.name = name;
        this.compressedSize = compressedSize;
        this.compressionMethod = compressionMethod;
        this.incomplete = incomplete;
        this.invalidHeader = invalidHeader;
        this.header = header;
    }
}
