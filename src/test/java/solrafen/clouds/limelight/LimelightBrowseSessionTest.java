package solrafen.clouds.limelight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import limelightstub.LimelightStub;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.config.ConfigProps;

/**
 * The browse error codes the jobs rest on, the parents made by a move, and the capabilities.
 */
class LimelightBrowseSessionTest {

    private static final String INFO = "as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir";

    private static Path mRoot;
    private static LimelightStub mStub;
    private static LimelightSession mSession;
    private static LimelightBrowseSession mBrowse;

    @BeforeAll
    static void startStub(@TempDir Path pRoot) throws Exception {
        mRoot = pRoot;
        mStub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
        mSession = connect();
        mBrowse = (LimelightBrowseSession) mSession.createBrowseSession();
    }

    @AfterAll
    static void stopStub() {
        mSession.disconnect();
        mStub.close();
    }

    private static LimelightSession connect() throws Exception {
        LimelightSession session = LimelightSession.create(URI.create("limelight://storage/?api.uri="
                + mStub.getApiUri() + "&egress.uri=" + mStub.getEgressUri()), "alice", "secret");
        session.connect();
        return session;
    }

    private static URI uri(String pPath) {
        return URI.create("limelight://storage" + pPath);
    }

    private static void writeFile(String pPath, String pContent) throws Exception {
        Path file = mRoot.resolve(pPath.substring(1));
        Files.createDirectories(file.getParent());
        Files.writeString(file, pContent);
    }

    private static void assertCode(BrowseErrCode pExpected, Executable pCall) {
        BrowseException ex = assertThrows(BrowseException.class, pCall);
        assertEquals(pExpected, ex.getErrCode(), ex.toString());
    }

    @Test
    void missingPathOrParent() throws Exception {
        Files.createDirectories(mRoot.resolve("miss"));
        assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> mBrowse.remoteStat(uri("/miss/x"), false));
        assertCode(BrowseErrCode.NO_PARENT_DIRECTORY, () -> mBrowse.remoteStat(uri("/miss/none/x"), false));
        assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> mBrowse.remoteRm(uri("/miss/x"), false));
        assertCode(BrowseErrCode.NO_PARENT_DIRECTORY, () -> mBrowse.remoteRm(uri("/miss/none/x"), false));
    }

    @Test
    void removingANonEmptyDirectoryWithoutForce() throws Exception {
        writeFile("/full/f.txt", "f");
        assertCode(BrowseErrCode.DIRECTORY_NOT_EMPTY, () -> mBrowse.remoteRm(uri("/full"), false));
        assertTrue(Files.exists(mRoot.resolve("full/f.txt")));
    }

    @Test
    void moveOntoAnExistingFileOrFromAMissingSourceOrADirectory() throws Exception {
        writeFile("/mc/src.txt", "src");
        writeFile("/mc/dst.txt", "dst");
        URI[] src = {uri("/mc/src.txt")};
        assertCode(BrowseErrCode.PATH_ALREADY_EXISTS, () -> mBrowse.remoteMv(src, uri("/mc/dst.txt")));
        assertEquals("dst", Files.readString(mRoot.resolve("mc/dst.txt")));
        assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                () -> mBrowse.remoteMv(new URI[] {uri("/mc/none.txt")}, uri("/mc/new.txt")));
        URI[] dir = {uri("/mc")};
        assertCode(BrowseErrCode.SESSION_OPERATION_ERROR, () -> mBrowse.remoteMv(dir, uri("/mcdir")));
        assertCode(BrowseErrCode.SESSION_OPERATION_ERROR, () -> mBrowse.remoteCp(dir, uri("/mcdir")));
        assertTrue(Files.isDirectory(mRoot.resolve("mc")) && Files.notExists(mRoot.resolve("mcdir")));
    }

    @Test
    void moveIntoAMissingDirectoryPathMakesTheParents() throws Exception {
        writeFile("/mvp/src.txt", "moved");
        mBrowse.remoteMv(new URI[] {uri("/mvp/src.txt")}, uri("/mvp/a/b/dst.txt"));
        assertEquals("moved", Files.readString(mRoot.resolve("mvp/a/b/dst.txt")));
        assertTrue(Files.notExists(mRoot.resolve("mvp/src.txt")));
    }

    @Test
    void infoAddsSymlinkWhenSupportIsSet() throws Exception {
        LimelightSession session = connect();
        try {
            BrowseSession browse = session.createBrowseSession();
            Properties props = new Properties();
            props.setProperty(LimelightServiceConfig.PROP_SYMLINK_SUPPORT, "true");
            session.getServiceConfig().updateFrom(new ConfigProps(props));
            assertEquals(INFO + ":as_lnk", browse.remoteInfo(uri("/")));
        } finally {
            session.disconnect();
        }
    }
}
