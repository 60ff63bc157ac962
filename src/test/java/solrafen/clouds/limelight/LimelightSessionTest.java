package solrafen.clouds.limelight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import limelightstub.LimelightStub;
import solrafen.clouds.limelight.model.Multipart;

/**
 * The connector against the storage stand-in: session open and close, settings, the stat of a
 * partial upload file and the file info of a missing path.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LimelightSessionTest {

    private static final String PROPERTIES = "limelight.properties";

    private Path mRoot;
    private LimelightStub mStub;

    @BeforeAll
    void startStub(@TempDir Path pRoot) throws IOException {
        mRoot = pRoot;
        mStub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
    }

    @AfterAll
    void stopStub() {
        mStub.close();
    }

    private URI uri(String pPath) {
        return URI.create("limelight://alice:secret@storage" + pPath + "?api.uri=" + mStub.getApiUri()
            + "&egress.uri=" + mStub.getEgressUri());
    }

    private LimelightSession connect() throws Exception {
        LimelightSession session = LimelightSession.create(uri("/"), "alice", "secret");
        session.connect();
        return session;
    }

    private Path put(String pPath, byte[] pContent) throws IOException {
        Path file = mRoot.resolve(pPath.substring(1));
        Files.createDirectories(file.getParent());
        return Files.write(file, pContent);
    }

    @Test
    void testConnectAndDisconnect() throws Exception {
        put("/conn/f.txt", "abc".getBytes());
        LimelightSession session = connect();
        assertTrue(session.isConnected());
        assertEquals(3, session.getFileInfo(uri("/conn/f.txt")).getLength());
        session.disconnect();
        assertFalse(session.isConnected());
        assertThrows(IOException.class, () -> session.getFileInfo(uri("/conn/f.txt")));
    }

    @Test
    void testCreateRefusesMissingAccountUserOrPassword() {
        assertThrows(IllegalArgumentException.class, () -> LimelightSession.create(null, "", "alice", "secret"));
        assertThrows(IllegalArgumentException.class, () -> LimelightSession.create(null, "acct", null, "secret"));
        assertThrows(IllegalArgumentException.class, () -> LimelightSession.create(null, "acct", "alice", ""));
    }

    @Test
    void testSettingsFileWithUriOverride(@TempDir Path pDir) throws Exception {
        Path file = Files.writeString(pDir.resolve("ll.properties"), "limelight.api.uri=http://127.0.0.1:9/\n"
            + "limelight.egress.uri=http://127.0.0.1:9/egress/\n"
            + "solrafen.limelightsession.list.chunk-size=2\n"
            + "solrafen.limelightsession.browse.partial.ext=.part\n");
        String old = System.getProperty(PROPERTIES);
        System.setProperty(PROPERTIES, file.toString());
        LimelightService.shutdownService();
        try {
            LimelightSession session = connect();
            try {
                assertEquals(2, session.getServiceConfig().getListPageSize());
                assertEquals(".part", session.getServiceConfig().getPartialExtension());
            } finally {
                session.disconnect();
            }
        } finally {
            if (old == null) {
                System.clearProperty(PROPERTIES);
            } else {
                System.setProperty(PROPERTIES, old);
            }
            LimelightService.shutdownService();
        }
    }

    @Test
    void testStatOfPartialFileReportsContiguousBytes() throws Exception {
        Files.createDirectories(mRoot.resolve("stat"));
        LimelightSession session = connect();
        try {
            Multipart upload = session.multipartStartUpload("/stat/f.bin", null, 0L);
            for (int part : new int[] {1, 2, 4}) {
                byte[] data = new byte[part == 2 ? 3 : 5];
                upload.getState().partUploaded(session.multipartUploadPart(upload.getMultipartUpload(), part,
                    new ByteArrayInputStream(data), data.length));
            }
            session.multipartCancelUpload(upload);
            assertEquals(8, session.createBrowseSession().remoteStat(uri("/stat/f.bin.partial"), true)
                .getEntry().getFileInfo().getLength());
        } finally {
            session.disconnect();
        }
    }

    @Test
    void testFileInfoOfMissingPathIsNull() throws Exception {
        LimelightSession session = connect();
        try {
            assertNull(session.getFileInfo(uri("/dl/missing.bin")));
        } finally {
            session.disconnect();
        }
    }
}
