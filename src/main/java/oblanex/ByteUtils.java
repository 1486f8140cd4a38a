package oblanex;

public final class ByteUtils {
    /**
     * The little-endian unsigned 16-bit value at offset, as zip headers store it.
     */
    public static int readUnsignedShort(int offset, byte[] bytes) {
        // Bytes 0x34, 0x12 give 0x1234. The 0xff masks stop sign extension.
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
