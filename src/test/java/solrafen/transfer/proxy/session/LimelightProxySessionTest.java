package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import limelightstub.LimelightStub;
import solrafen.clouds.limelight.LimelightServiceConfig;
import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.model.Multipart;
import solrafen.clouds.limelight.model.MultipartState;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransfer.UploadPolicy;

/**
 * Uploads through the proxy session against the storage stand-in: single put, multipart, dynamic,
 * resume and failed multipart uploads.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LimelightProxySessionTest {

    private static final long MTIME = 1600000000000L;

    private Path mRoot;
    private LimelightStub mStub;
    private TrapServices mServices;
    private LimelightProxySession mSession;
    private LimelightSession mConnector;
    /** The part jobs handed to the transfer executor. */
    private final AtomicInteger mParts = new AtomicInteger();
    /** When set, this local file is cut to 4 bytes as the parts are handed in. */
    private volatile Path mShrinkOnPart;
    /** When set, the first part is handed in after this many milliseconds. */
    private volatile long mDelayParts;

    @BeforeAll
    void start(@TempDir Path pRoot) throws Exception {
        mRoot = pRoot;
        mStub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
        final JobExecutor threads = new ThreadedJobExecutor(-1, "t", 4);
        mServices = new TrapServices(new JobExecutor() {
            @Override
            public void execute(AsJob<?> pJob) {
                if (pJob instanceof BaseWriteJob) {
                    mParts.incrementAndGet();
                    shrink(mShrinkOnPart);
                    delay();
                }
                threads.execute(pJob);
            }

            @Override
            public void shutdown() {
                threads.shutdown();
            }
        });
        URI uri = new URI("limelight://alice:secret@storage/?api.uri=" + mStub.getApiUri() + "&egress.uri="
            + mStub.getEgressUri());
        mSession = new LimelightProxySession(mServices, new SessionKey(uri), new SessionConfig(new Properties()), null);
        mConnector = LimelightSession.create(uri, "alice", "secret");
        mConnector.connect();
    }

    @AfterAll
    void stop() {
        mConnector.disconnect();
        mSession.close();
        mServices.shutdown();
        mStub.close();
    }

    @BeforeEach
    void reset() {
        mParts.set(0);
        mShrinkOnPart = null;
        mDelayParts = 0;
    }

    private void delay() {
        try {
            Thread.sleep(mDelayParts);
            mDelayParts = 0;
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void shrink(Path pFile) {
        if (pFile != null) {
            try (FileChannel channel = FileChannel.open(pFile, StandardOpenOption.WRITE)) {
                channel.truncate(4);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    private void upload(String pPath, UploadPolicy pPolicy, int pChunk, boolean pResume, Path pLocal)
            throws TrapException {
        TrapTransfer transfer = new TrapTransfer(URI.create("limelight://storage" + pPath), pPolicy, pChunk);
        transfer.setAllowResume(pResume);
        transfer.setTimeStamps(new StatTimes(MTIME, 0L, 0L));
        mSession.upload(transfer, pLocal.toFile());
    }

    private static byte[] random(int pSize) {
        byte[] bytes = new byte[pSize];
        new Random(pSize).nextBytes(bytes);
        return bytes;
    }

    /** An earlier upload of the path: part 1 holds "EARL", recorded in the partial file. */
    private Multipart startEarlierUpload(String pPath) throws Exception {
        Multipart upload = mConnector.multipartStartUpload(pPath, null, 0L);
        upload.getState().partUploaded(mConnector.multipartUploadPart(upload.getMultipartUpload(), 1,
            new ByteArrayInputStream("EARL".getBytes(StandardCharsets.US_ASCII)), 4));
        upload.storePartialFile();
        return upload;
    }

    private Path stored(String pPath) {
        return mRoot.resolve(pPath.substring(1));
    }

    @Test
    void testSinglePut(@TempDir Path pDir) throws Exception {
        byte[] data = random(5000);
        upload("/sp/new/f.bin", UploadPolicy.SINGLE_PUT, 0, true, Files.write(pDir.resolve("f"), data));
        assertArrayEquals(data, Files.readAllBytes(stored("/sp/new/f.bin")));
        assertEquals(MTIME, Files.getLastModifiedTime(stored("/sp/new/f.bin")).toMillis());
    }

    @Test
    void testSinglePutOntoDirectoryRefused(@TempDir Path pDir) throws Exception {
        Files.createDirectories(stored("/sp/dir"));
        Path local = Files.writeString(pDir.resolve("f"), "x");
        TrapException ex = assertThrows(TrapException.class,
            () -> upload("/sp/dir", UploadPolicy.SINGLE_PUT, 0, true, local));
        assertEquals(TrapError.PATH_ALREADY_EXISTS, ex.getError());
        assertTrue(Files.isDirectory(stored("/sp/dir")));
    }

    @Test
    void testMultipart(@TempDir Path pDir) throws Exception {
        byte[] data = random(10000);
        upload("/mp/new/f.bin", UploadPolicy.MULTIPART, 3000, true, Files.write(pDir.resolve("f"), data));
        assertArrayEquals(data, Files.readAllBytes(stored("/mp/new/f.bin")));
        assertEquals(MTIME, Files.getLastModifiedTime(stored("/mp/new/f.bin")).toMillis());
        assertEquals(4, mParts.get());
        assertFalse(Files.exists(stored("/mp/new/f.bin.partial")));
    }

    @Test
    void testDynamicKeepsToThePartLimit(@TempDir Path pDir) throws Exception {
        byte[] data = random(3000);
        upload("/dyn/f.bin", UploadPolicy.DYNAMIC, 1, true, Files.write(pDir.resolve("f"), data));
        assertArrayEquals(data, Files.readAllBytes(stored("/dyn/f.bin")));
        assertEquals(1000, mParts.get());
    }

    @Test
    void testResumeSendsOnlyMissingParts(@TempDir Path pDir) throws Exception {
        startEarlierUpload("/res/a.bin");
        upload("/res/a.bin", UploadPolicy.MULTIPART, 4, true, Files.writeString(pDir.resolve("a"), "0123456789"));
        assertEquals("EARL456789", Files.readString(stored("/res/a.bin")));
        assertEquals(2, mParts.get());
        assertFalse(Files.exists(stored("/res/a.bin.partial")));
    }

    @Test
    void testResumeRefusedDeletesEarlierUpload(@TempDir Path pDir) throws Exception {
        String earlier = startEarlierUpload("/nores/a.bin").getMultipartUpload().getMultipartId();
        upload("/nores/a.bin", UploadPolicy.MULTIPART, 4, false, Files.writeString(pDir.resolve("a"), "0123456789"));
        assertEquals("0123456789", Files.readString(stored("/nores/a.bin")));
        assertFalse(Files.exists(stored("/nores/a.bin.partial")));
        assertTrue(mConnector.getLimelightClient().listMultipartUploads().stream()
            .noneMatch(pStatus -> earlier.equals(pStatus.getMpid())));
    }

    @Test
    void testUploadGoesThroughReloginWithoutJobRetry(@TempDir Path pDir) throws Exception {
        Path root = Files.createDirectory(pDir.resolve("root"));
        LimelightStub stub = LimelightStub.start(root.toFile(), 0, "alice", "secret", 1);
        URI uri = new URI("limelight://alice:secret@storage/?api.uri=" + stub.getApiUri() + "&egress.uri="
            + stub.getEgressUri());
        LimelightProxySession session = new LimelightProxySession(mServices, new SessionKey(uri),
            new SessionConfig(new Properties()), LimelightServiceConfig.PROP_JOB_MAX_RETRY_COUNT + "=0");
        try {
            byte[] data = random(10000);
            mDelayParts = 1100;
            session.upload(new TrapTransfer(URI.create("limelight://storage/f.bin"), UploadPolicy.MULTIPART, 3000),
                Files.write(pDir.resolve("f"), data).toFile());
            assertArrayEquals(data, Files.readAllBytes(root.resolve("f.bin")));
        } finally {
            session.close();
            stub.close();
        }
    }

    /** Part 2 fails: the local file is cut to the first part once the upload has started. */
    private Path failUpload(Path pDir, boolean pResume) throws IOException {
        mShrinkOnPart = Files.writeString(pDir.resolve("a"), "01234567");
        assertThrows(TrapException.class,
            () -> upload("/fail/" + pResume + ".bin", UploadPolicy.MULTIPART, 4, pResume, mShrinkOnPart));
        return stored("/fail/" + pResume + ".bin.partial");
    }

    @Test
    void testFailedUploadStoresStateWhenResumeAllowed(@TempDir Path pDir) throws Exception {
        Path partial = failUpload(pDir, true);
        assertEquals("1:4,", MultipartState.readFrom(Files.readAllBytes(partial)).getPartsAsString());
    }

    @Test
    void testFailedUploadDeletesStateWhenResumeRefused(@TempDir Path pDir) throws Exception {
        assertFalse(Files.exists(failUpload(pDir, false)));
    }
}
