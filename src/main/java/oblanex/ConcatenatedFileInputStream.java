/*
 * Reads a sequence of files as one continuous byte stream. Only one file is open at a time, and
 * when it runs out the next file from the enumeration replaces it. A null current stream marks
 * that every file is consumed, so both read methods then return -1.
 */
package oblanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

public final class ConcatenatedFileInputStream extends InputStream {
    public FileInputStream currentStream;
    public final Enumeration files;

    /**
     * Opens the first file at once. An empty enumeration therefore gives a stream already at its
     * end, and a failure to open the first file surfaces here.
     */
    public ConcatenatedFileInputStream(Enumeration enumeration) throws IOException {
        this.files = enumeration;
        openNextFile();
    }

    // Closes the current file and opens the next one, or clears the stream when no file is left.
    public final void openNextFile() throws IOException {
        if (this.currentStream != null) {
            this.currentStream.close();
        }
        if (this.files.hasMoreElements()) {
            this.currentStream = new FileInputStream((File) this.files.nextElement());
        } else {
            this.currentStream = null;
        }
    }

    @Override
    public final void close() throws IOException {
        // Only the open file is released; files not yet reached are never opened.
        super.close();
        if (this.currentStream != null) {
            this.currentStream.close();
            this.currentStream = null;
        }
    }

    @Override
    public final int read() throws IOException {
        while (true) {
            if (this.currentStream != null) {
                int read = this.currentStream.read();
                if (read != -1) {
                    return read;
                }
                openNextFile();
            } else {
                return -1;
            }
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // This check comes before the argument checks, so at end of data -1 is returned even for a
        // null buffer or bad bounds.
        if (this.currentStream == null) {
            return -1;
        }
        Objects.requireNonNull(buffer);
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        do {
            int read = this.currentStream.read(buffer, offset, length);
            // One call returns bytes from at most one file, so a file's last bytes can give a
            // short count. The next call then continues in the following file.
            if (read > 0) {
                return read;
            }
            openNextFile();
        } while (this.currentStream != null);
        return -1;
    }
}
