package solrafen.clouds.limelight.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import limelightstub.LimelightStub;
import solrafen.clouds.limelight.LimelightErrors;
import solrafen.clouds.limelight.client.LimelightClientConfig;
import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.MultipartPartStatus;
import solrafen.clouds.limelight.client.model.MultipartStatus;
import solrafen.clouds.limelight.client.model.MultipartUpload;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;

/**
 * The client calls that the connector does not use, the result-code tables, the re-login on an
 * expired token, paged listing and purge, against the storage stand-in.
 */
class LimelightClientImplTest {

    private static Path mRoot;
    private static LimelightStub mStub;
    private static LimelightClientImpl mClient;

    @BeforeAll
    static void startStub(@TempDir Path pRoot) throws Exception {
        mRoot = pRoot;
        mStub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
        mClient = newClient(mStub);
    }

    @AfterAll
    static void stopStub() {
        mClient.logout();
        mStub.close();
    }

    /** A logged-in client with page size 2, made as LimelightSession.connect does. */
    private static LimelightClientImpl newClient(LimelightStub pStub) throws Exception {
        LimelightClientConfig cfg = LimelightClientConfig.builder(pStub.getApiUri(), pStub.getEgressUri())
                .withPageSize(2).build();
        LimelightClientImpl client = new LimelightClientImpl("alice", "secret", cfg,
                new HttpClientFactory(new HttpClientConfig(new Properties())).createHttpClient(null, null));
        client.login();
        return client;
    }

    private static void assertError(LimelightError pExpected, Executable pCall) {
        LimelightException ex = assertThrows(LimelightException.class, pCall);
        assertEquals(pExpected, ex.getError(), ex.toString());
    }

    private static void writeFile(String pPath, String pContent) throws Exception {
        Path file = mRoot.resolve(pPath.substring(1));
        Files.createDirectories(file.getParent());
        Files.writeString(file, pContent);
    }

    private static String read(String pPath) throws Exception {
        return EntityUtils.toString(mClient.getObject(pPath), StandardCharsets.UTF_8);
    }

    @Test
    void pingAnswers() throws Exception {
        mClient.ping();
    }

    @Test
    void setMTimeShowsInStat() throws Exception {
        writeFile("/mtime/a.txt", "a");
        mClient.setMTime("/mtime/a.txt", 1_500_000_000_000L);
        assertEquals(1_500_000_000_000L, mClient.stat("/mtime/a.txt").getMtime());
    }

    @Test
    void storeObjectEncodesNameAndGetObjectReadsItBack() throws Exception {
        mClient.mkdir("/form dir");
        String path = "/form dir/grüne datei.txt";
        mClient.storeObject(path, "héllo form".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("héllo form", Files.readString(mRoot.resolve("form dir/grüne datei.txt")));
        assertEquals("héllo form", read(path));
    }

    @Test
    void deleteDirRemovesAnEmptyDirectoryOnly() throws Exception {
        writeFile("/deldir/full/f.txt", "f");
        Files.createDirectories(mRoot.resolve("deldir/empty"));
        mClient.deleteDir("/deldir/empty");
        assertError(LimelightError.PATH_NOT_FOUND, () -> mClient.stat("/deldir/empty"));
        assertError(LimelightError.OPERATION_NOT_PERMITTED, () -> mClient.deleteDir("/deldir/full"));
        assertTrue(Files.exists(mRoot.resolve("deldir/full/f.txt")));
        assertError(LimelightError.PATH_NOT_FOUND, () -> mClient.deleteDir("/deldir/missing"));
    }

    @Test
    void abortedMultipartShowsAbortAndRefusesPartsAndCompletion() throws Exception {
        Files.createDirectories(mRoot.resolve("abort"));
        MultipartUpload mpu = mClient.createMultipart("/abort/a.bin", 0);
        mClient.storePart(mpu, new byte[] {1, 2, 3}, 1);
        mClient.abortMultipart(mpu);
        assertEquals(MultipartStatus.State.ABORT, mClient.getMultipartStatus(mpu).getState());
        assertError(LimelightError.MULTIPART_STATE_INVALID_ABORTED, () -> mClient.completeMultipart(mpu));
        assertError(LimelightError.MULTIPART_STATE_INVALID_ABORTED, () -> mClient.storePart(mpu, new byte[] {4}, 2));
        assertError(LimelightError.MULTIPART_STATE_INVALID, () -> mClient.abortMultipart(mpu));
        assertTrue(Files.notExists(mRoot.resolve("abort/a.bin")));
    }

    @Test
    void listsMultipartUploadsAndPartsAcrossPages() throws Exception {
        Files.createDirectories(mRoot.resolve("mplist"));
        List<MultipartUpload> uploads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            uploads.add(mClient.createMultipart("/mplist/u" + i, 0));
        }
        MultipartUpload mpu = uploads.get(0);
        for (int part = 1; part <= 5; part++) {
            mClient.storePart(mpu, new byte[] {(byte) part}, part);
        }
        List<String> listed = mClient.listMultipartUploads().stream().map(MultipartStatus::getMpid)
                .collect(Collectors.toList());
        for (MultipartUpload upload : uploads) {
            assertTrue(listed.contains(upload.getMultipartId()), listed.toString());
        }
        assertEquals(List.of(1, 2, 3, 4, 5), mClient.listMultipartParts(mpu).stream()
                .map(MultipartPartStatus::getNumber).collect(Collectors.toList()));
        for (MultipartUpload upload : uploads) {
            mClient.abortMultipart(upload);
        }
    }

    @Test
    void callsMapTheirResultCodes() throws Exception {
        Files.createDirectories(mRoot.resolve("mpcodes"));
        assertError(LimelightError.PARENT_PATH_NOT_FOUND, () -> mClient.mkdir("/mpcodes/none/sub"));
        assertError(LimelightError.PARENT_PATH_NOT_FOUND, () -> mClient.createMultipart("/mpcodes/none/x", 0));
        MultipartUpload empty = mClient.createMultipart("/mpcodes/empty", 0);
        assertError(LimelightError.MULTIPART_ZERO_PARTS, () -> mClient.completeMultipart(empty));
        MultipartUpload gap = mClient.createMultipart("/mpcodes/gap", 0);
        mClient.storePart(gap, new byte[] {1}, 1);
        mClient.storePart(gap, new byte[] {3}, 3);
        assertError(LimelightError.MULTIPART_INCOMPLETE_PARTS, () -> mClient.completeMultipart(gap));
        mClient.abortMultipart(empty);
        mClient.abortMultipart(gap);
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void expiredTokenLogsInAgainOnce(@TempDir Path pRoot) throws Exception {
        LimelightStub stub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 1);
        try {
            Files.createDirectories(pRoot.resolve("up"));
            LimelightClientImpl pinger = newClient(stub);
            LimelightClientImpl rpc = newClient(stub);
            LimelightClientImpl uploader = newClient(stub);
            LimelightClientImpl rawUploader = newClient(stub);
            Thread.sleep(1200);
            pinger.ping();
            rpc.mkdir("/made");
            uploader.storeObject("/up/u.txt", "up".getBytes(StandardCharsets.UTF_8), null);
            rawUploader.storeRawObject("/up/r.txt", "raw".getBytes(StandardCharsets.UTF_8), null, null);
            assertTrue(Files.isDirectory(pRoot.resolve("made")));
            assertEquals("up", Files.readString(pRoot.resolve("up/u.txt")));
            assertEquals("raw", Files.readString(pRoot.resolve("up/r.txt")));
        } finally {
            stub.close();
        }
    }

    @Test
    void listReturnsDirectoriesFirstAcrossPages() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Files.createDirectories(mRoot.resolve("ls/z" + i));
            writeFile("/ls/a" + i, "a");
        }
        List<FileObject> list = mClient.list("/ls", true);
        assertEquals(List.of("/ls/z1", "/ls/z2", "/ls/z3", "/ls/a1", "/ls/a2", "/ls/a3"),
                list.stream().map(FileObject::getPath).collect(Collectors.toList()));
        assertEquals(List.of(true, true, true, false, false, false),
                list.stream().map(FileObject::isDirectory).collect(Collectors.toList()));
    }

    @Test
    void transportFailuresOfCallsWithoutDeclaredErrorsAreRecoverable(@TempDir Path pRoot) throws Exception {
        LimelightStub stub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
        LimelightClientImpl client = newClient(stub);
        MultipartUpload mpu = new MultipartUpload("gone", "/gone.bin");
        stub.close();
        for (Executable call : new Executable[] {() -> client.copyFile("/a", "/b"), () -> client.setMTime("/a", 0),
                () -> client.createMultipart("/a", 0), () -> client.completeMultipart(mpu),
                () -> client.abortMultipart(mpu), () -> client.getMultipartStatus(mpu),
                () -> client.listMultipartUploads(), () -> client.listMultipartParts(mpu)}) {
            LimelightException ex = assertThrows(LimelightException.class, call);
            assertEquals(LimelightError.HTTP_TRANSPORT_ERROR, ex.getError(), ex.toString());
            assertTrue(LimelightErrors.isRecoverable(ex), ex.toString());
        }
    }
}
