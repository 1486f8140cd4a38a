/*
 * Unit tests for the asset-pack library parts. They cover AssetPackException messages, and the
 * remote tasks run against a LocalAssetPackService or a binder proxy that throws
 * DeadObjectException from every method. They also cover ConcatenatedFileInputStream, the
 * PackageVersionCache version code, and ZipEntryParser fed a local file header five bytes at a
 * time. The remote tests read each task's outcome right after execute, so they expect the source
 * to be completed by the time execute returns.
 */
package oblanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import remote.AssetPackServiceBinder;
import remote.LocalAssetPackService;
import remote.ServiceBridge;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static File file(String content) throws Exception {
        File file = File.createTempFile("oblanex", ".bin");
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Builds a fresh service for each call and returns the task of the source passed as the
     * result, not the first source; the session is fixed at 3 and the module at "levels".
     */
    private static Task chunkTask(AssetPackServiceBinder binder, int chunk, int operation) {
        TaskCompletionSource source = new TaskCompletionSource();
        AssetPackService service = new AssetPackService("com.bradeno.kotor", new ServiceBridge(binder));
        new ChunkTransferTask(service, new TaskCompletionSource(), 3, "levels", "slice0", chunk, source, operation).execute();
        return source.getTask();
    }

    @Test
    public void errorMessagesNameKnownCodesAndRefuseZero() {
        // A known code gets a description and a link after the prefix; -99 is unknown, so its
        // message ends after the prefix, and 0 throws IllegalArgumentException.
        assertEquals("-4: Asset Pack Download Error(-4): No download of that asset pack was found. (https://developer.android.com"
                + "/reference/com/google/android/play/core/oblanex/model/AssetPackErrorCode.html#DOWNLOAD_NOT_FOUND)",
                new AssetPackException(-4).getMessage());
        assertEquals("-99: Asset Pack Download Error(-99): ", new AssetPackException(-99).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new AssetPackException(0));
    }

    @Test
    public void remoteTasksAnswerDescriptorsAndErrors() throws Exception {
        LocalAssetPackService store = new LocalAssetPackService();
        // Only chunk 0 is stored, so asking for chunk 1 gets error -4, which the task reports as
        // an ApiException with that status code.
        store.putChunk(3, "levels", "slice0", 0, file("chunk zero"));
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) chunkTask(store, 0, 1).getResult();
        try (InputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertEquals("chunk zero", new String(in.readAllBytes()));
        }
        assertEquals(-4, ((ApiException) chunkTask(store, 1, 1).getException()).getStatusCode());

        // A dynamic proxy throws DeadObjectException from every binder method, as a binder whose
        // host process has died does.
        AssetPackServiceBinder dead = (AssetPackServiceBinder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AssetPackServiceBinder.class}, (proxy, method, args) -> {
                    throw new DeadObjectException();
                });
        AssetPackService deadService = new AssetPackService("com.bradeno.kotor", new ServiceBridge(dead));
        TaskCompletionSource module = new TaskCompletionSource();
        new ModuleCompletedTask(deadService, new TaskCompletionSource(), 3, "levels", module, 2).execute();
        TaskCompletionSource session = new TaskCompletionSource();
        new SessionFailedTask(deadService, new TaskCompletionSource(), 3, session).execute();
        // Each operation wraps the remote failure, so the DeadObjectException is the cause of the
        // task's exception, not the exception itself.
        for (Task failed : new Task[] {chunkTask(dead, 0, 0), chunkTask(dead, 0, 1), module.getTask(), session.getTask()}) {
            assertTrue(failed.getException().getCause() instanceof DeadObjectException);
        }
    }

    @Test
    public void notificationsCompleteTheirSources() {
        // The store answers each notification with an empty Bundle. So module completion, session
        // failure and a chunk-transferred notice all succeed, even for chunk 0, which was never
        // stored.
        LocalAssetPackService store = new LocalAssetPackService();
        AssetPackService service = new AssetPackService("com.bradeno.kotor", new ServiceBridge(store));
        TaskCompletionSource module = new TaskCompletionSource();
        new ModuleCompletedTask(service, new TaskCompletionSource(), 3, "levels", module, 2).execute();
        TaskCompletionSource session = new TaskCompletionSource();
        new SessionFailedTask(service, new TaskCompletionSource(), 3, session).execute();
        assertTrue(module.getTask().isSuccessful());
        assertTrue(session.getTask().isSuccessful());
        assertTrue(chunkTask(store, 0, 0).isSuccessful());
    }

    @Test
    public void filesReadAsOneStream() throws Exception {
        // The empty middle file checks that reading moves on past a file with no bytes instead of
        // ending the whole stream there.
        File[] files = {file("abc"), file(""), file("defgh")};
        StringBuilder bytes = new StringBuilder();
        try (InputStream in = new ConcatenatedFileInputStream(Collections.enumeration(Arrays.asList(files)))) {
            for (int b; (b = in.read()) != -1; ) {
                bytes.append((char) b);
            }
        }
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // Two-byte reads do not line up with the file lengths 3 and 5, so some reads reach the end
        // of a file part way; they must still yield the same eight bytes as single-byte reads.
        try (InputStream in = new ConcatenatedFileInputStream(Collections.enumeration(Arrays.asList(files)))) {
            byte[] buffer = new byte[2];
            for (int n; (n = in.read(buffer, 0, 2)) != -1; ) {
                blocks.write(buffer, 0, n);
            }
        }
        assertEquals("abcdefgh", bytes.toString());
        assertEquals("abcdefgh", blocks.toString());
    }

    @Test
    public void versionCodeIsTheApps() {
        assertEquals(4, new PackageVersionCache(RuntimeEnvironment.getApplication()).getVersionCode());
    }

    @Test
    public void zipHeadersParsedFromPieces() throws Exception {
        byte[] data = "stored bytes".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("levels/one.dat");
        // A STORED entry needs its size and CRC set before putNextEntry, and ZipOutputStream then
        // writes them in the local header itself.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        // The 4-byte extra field is counted in the expected header length below.
        entry.setExtra(new byte[] {1, 2, 0, 0});
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(entry);
            out.write(data);
        }
        byte[] bytes = zip.toByteArray();
        ZipEntryParser parser = new ZipEntryParser();
        int pos = 0;
        // Feeds the bytes five at a time; readChunk gives -1 while the header is incomplete, and
        // the loop stops at the first other value.
        for (int used = -1; used == -1; pos += 5) {
            used = parser.readChunk(bytes, pos, 5);
        }
        ZipEntryData header = parser.buildEntry();
        assertEquals("levels/one.dat", header.name);
        assertEquals(data.length, header.compressedSize);
        assertEquals(ZipEntry.STORED, header.compressionMethod);
        assertFalse(header.incomplete);
        // A local file header is 30 fixed bytes, followed by the 14-byte name "levels/one.dat" and
        // the 4-byte extra field, so it is the first 48 bytes.
        assertArrayEquals(Arrays.copyOf(bytes, 30 + 14 + 4), header.header);

        // Forty zero bytes lack the local header signature, so the same parser, reused after
        // buildEntry, marks its next entry invalid.
        parser.readChunk(new byte[40], 0, 40);
        assertTrue(parser.buildEntry().invalidHeader);
    }
}
