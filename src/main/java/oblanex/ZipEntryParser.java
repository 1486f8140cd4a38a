/*
 * Gathers one zip entry's local file header from input that arrives in pieces. readChunk copies
 * bytes into a growing buffer, first up to the fixed header and then through the name and extra
 * field, parsing the sizes and the name on the way. buildEntry snapshots the header and, once it
 * is complete, resets the fields for the next entry. It must therefore be called after each
 * complete header, before the next entry's bytes are fed in.
 */
package oblanex;

import java.util.Arrays;
import java.util.zip.ZipEntry;

public final class ZipEntryParser {
    public byte[] buffer = new byte[4096];
    public int bufferPos = 0;
    public int nameLength = -1;
    public long localHeaderSignature = -1;
    public boolean invalidHeader = false;
    public int dataOffset = ZipEntry.LOCHDR;
    public long compressedSize = -1;
    public int compressionMethod = -1;
    public String entryName = null;

    /**
     * Returns how many source bytes went to the header, leaving the rest for the caller, or -1
     * when all count bytes were taken and the header is still short. For example, with count 100,
     * name 10 and extra 4, it takes 30 then 14 and returns 44.
     */
    public final int readChunk(byte[] source, int offset, int count) {
        int headerBytes = fillBuffer(ZipEntry.LOCHDR, source, offset, count);
        if (headerBytes != -1) {
            if (this.localHeaderSignature == -1) {
                this.localHeaderSignature = ByteUtils.readUnsignedShort(0, this.buffer) | (ByteUtils.readUnsignedShort(2, this.buffer) << 16);
                // The two halves are joined in an int, which goes negative when the high half is
                // 0x8000 or more. The mask restores the unsigned 32-bit value, for example
                // 2147483648.
                this.localHeaderSignature &= 0xFFFFFFFFL;
                // Signature of a zip local file header
                if (this.localHeaderSignature == ZipEntry.LOCSIG) {
                    this.invalidHeader = false;
                    this.compressedSize = ByteUtils.readUnsignedShort(ZipEntry.LOCSIZ, this.buffer) | (ByteUtils.readUnsignedShort(ZipEntry.LOCSIZ + 2, this.buffer) << 16);
                    this.compressedSize &= 0xFFFFFFFFL;
                    this.compressionMethod = ByteUtils.readUnsignedShort(ZipEntry.LOCHOW, this.buffer);
                    this.nameLength = ByteUtils.readUnsignedShort(ZipEntry.LOCNAM, this.buffer);
                    // For example, a name of 5000 and an extra field of 0 give 5030, so the
                    // 4096-byte buffer doubles once to 8192.
                    this.dataOffset += this.nameLength + ByteUtils.readUnsignedShort(ZipEntry.LOCEXT, this.buffer);
                    int capacity = this.buffer.length;
                    int required = this.dataOffset;
                    if (capacity < required) {
                        do {
                            capacity += capacity;
                        } while (capacity < required);
                        this.buffer = Arrays.copyOf(this.buffer, capacity);
                    }
                } else {
                    // With a bad signature, dataOffset stays at the fixed length, so only those
                    // bytes are gathered and no name is decoded.
                    this.invalidHeader = true;
                }
            }
            int bodyBytes = fillBuffer(this.dataOffset, source, offset + headerBytes, count - headerBytes);
            if (bodyBytes == -1) {
                return -1;
            }
            int total = headerBytes + bodyBytes;
            if (!this.invalidHeader && this.entryName == null) {
                // Decoded with the platform default charset.
                this.entryName = new String(this.buffer, ZipEntry.LOCHDR, this.nameLength);
            }
            return total;
        }
        return -1;
    }

    public final ZipEntryData buildEntry() {
        int filled = this.bufferPos;
        int headerEnd = this.dataOffset;
        // The header is still incomplete, so no state is reset and later readChunk calls resume
        // where they stopped.
        if (filled < headerEnd) {
            return new ZipEntryData(this.entryName, this.compressedSize, this.compressionMethod, true, this.invalidHeader, Arrays.copyOf(this.buffer, this.bufferPos));
        }
        ZipEntryData zipEntryData = new ZipEntryData(this.entryName, this.compressedSize, this.compressionMethod, false, this.invalidHeader, Arrays.copyOf(this.buffer, headerEnd));
        this.bufferPos = 0;
        this.nameLength = -1;
        this.localHeaderSignature = -1L;
        this.invalidHeader = false;
        this.dataOffset = ZipEntry.LOCHDR;
        this.compressedSize = -1L;
        this.compressionMethod = -1;
        this.entryName = null;
        return zipEntryData;
    }

    /**
     * Copies only up to target. Returns the bytes copied in this call, 0 if the buffer already
     * reached target, or -1 while it is still short.
     */
    public final int fillBuffer(int target, byte[] source, int offset, int count) {
        int copied;
        int filled = this.bufferPos;
        if (filled < target) {
            copied = Math.min(count, target - filled);
            System.arraycopy(source, offset, this.buffer, this.bufferPos, copied);
            this.bufferPos += copied;
        } else {
            copied = 0;
        }
        if (this.bufferPos < target) {
            return -1;
        }
        return copied;
    }
}
