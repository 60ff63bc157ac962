package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import limelightstub.LimelightStub;

/**
 * The commands of the start, run through Main.run against the storage stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainTest {

    private static final long MTIME = 1600000000000L;

    private Path mRoot;
    private LimelightStub mStub;
    private String mOut;
    private String mErr;

    @BeforeAll
    void startStub(@TempDir Path pRoot) throws IOException {
        mRoot = pRoot;
        mStub = LimelightStub.start(pRoot.toFile(), 0, "alice", "secret", 0);
    }

    @AfterAll
    void stopStub() {
        mStub.close();
    }

    private String uri(String pSecret, boolean pEgress) {
        return "limelight://alice:" + pSecret + "@storage/?api.uri=" + mStub.getApiUri()
            + (pEgress ? "&egress.uri=" + mStub.getEgressUri() : "");
    }

    /** Runs a command on the stand-in; the output goes to mOut and mErr. */
    private int run(String... pArgs) {
        String[] args = new String[pArgs.length + 1];
        args[0] = uri("secret", true);
        System.arraycopy(pArgs, 0, args, 1, pArgs.length);
        return runWith(args);
    }

    private int runWith(String... pArgs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = Main.run(pArgs, new PrintStream(out, true, StandardCharsets.UTF_8),
            new PrintStream(err, true, StandardCharsets.UTF_8));
        mOut = out.toString(StandardCharsets.UTF_8);
        mErr = err.toString(StandardCharsets.UTF_8);
        return code;
    }

    /** Makes a file under the storage root, with its parents. */
    private Path put(String pPath, String pContent) throws IOException {
        Path file = mRoot.resolve(pPath.substring(1));
        Files.createDirectories(file.getParent());
        Files.writeString(file, pContent);
        Files.setLastModifiedTime(file, FileTime.fromMillis(MTIME));
        return file;
    }

    private static String line(char pType, long pSize, String pPath) {
        return pType + " " + String.format("%12d ", pSize) + Instant.ofEpochMilli(MTIME) + " " + pPath;
    }

    @Test
    void testLsListsDirectoriesFirstAndFilters() throws IOException {
        put("/ls/b.txt", "bb");
        put("/ls/a.bin", "a");
        put("/ls/sub/c.txt", "c");
        Files.setLastModifiedTime(mRoot.resolve("ls/sub"), FileTime.fromMillis(MTIME));
        assertEquals(0, run("ls", "/ls"));
        assertEquals(String.join("\n", line('d', 0, "/ls/sub"), line('-', 1, "/ls/a.bin"),
            line('-', 2, "/ls/b.txt")) + "\n", mOut);
        assertEquals(0, run("ls", "/ls", "*.txt"));
        assertEquals(line('-', 2, "/ls/b.txt") + "\n", mOut);
    }

    @Test
    void testDuListsTheWholeTree() throws IOException {
        put("/du/top.txt", "t");
        put("/du/a/b/deep.txt", "deep");
        assertEquals(0, run("du", "/du"));
        assertTrue(mOut.contains(" /du/a\n") && mOut.contains(" /du/a/b\n") && mOut.contains(" /du/top.txt\n"), mOut);
        assertTrue(mOut.contains(line('-', 4, "/du/a/b/deep.txt")), mOut);
    }

    @Test
    void testStatPrintsTheEntry() throws IOException {
        put("/stat/f.txt", "hello");
        assertEquals(0, run("stat", "/stat/f.txt"));
        assertEquals(line('-', 5, "/stat/f.txt") + "\n", mOut);
    }

    @Test
    void testMkdirWithParentsThenExists() {
        assertEquals(0, run("mkdir", "-p", "/mk/a/b"));
        assertEquals("created /mk/a/b\n", mOut);
        assertTrue(Files.isDirectory(mRoot.resolve("mk/a/b")));
        assertEquals(0, run("mkdir", "/mk/a/b"));
        assertEquals("exists /mk/a/b\n", mOut);
    }

    @Test
    void testRmFileAndForcedTree() throws IOException {
        put("/rm/one.txt", "1");
        put("/rm/tree/x/y/two.txt", "2");
        put("/rm/tree/three.txt", "3");
        assertEquals(0, run("rm", "/rm/one.txt"));
        assertFalse(Files.exists(mRoot.resolve("rm/one.txt")));
        assertEquals(0, run("rm", "-f", "/rm/tree"));
        assertFalse(Files.exists(mRoot.resolve("rm/tree")));
        assertTrue(Files.isDirectory(mRoot.resolve("rm")));
    }

    @Test
    void testMvSeveralSourcesIntoNewDirectory() throws IOException {
        put("/mv/a.txt", "a");
        put("/mv/b.txt", "b");
        assertEquals(0, run("mv", "/mv/a.txt", "/mv/b.txt", "/mv/to/dir"));
        assertEquals("a", Files.readString(mRoot.resolve("mv/to/dir/a.txt")));
        assertEquals("b", Files.readString(mRoot.resolve("mv/to/dir/b.txt")));
        assertFalse(Files.exists(mRoot.resolve("mv/a.txt")) || Files.exists(mRoot.resolve("mv/b.txt")));
    }

    @Test
    void testCpToNewPath() throws IOException {
        put("/cp/a.txt", "copied");
        assertEquals(0, run("cp", "/cp/a.txt", "/cp/new/b.txt"));
        assertEquals("copied", Files.readString(mRoot.resolve("cp/new/b.txt")));
        assertEquals("copied", Files.readString(mRoot.resolve("cp/a.txt")));
    }

    @Test
    void testCatRange() throws IOException {
        put("/cat/f.txt", "0123456789");
        assertEquals(0, run("cat", "/cat/f.txt", "2", "5"));
        assertEquals("23456", mOut);
    }

    @Test
    void testCreateMakesParentsAndKeepsMtime(@TempDir Path pLocal) throws IOException {
        Path local = Files.writeString(pLocal.resolve("h.txt"), "hello");
        Files.setLastModifiedTime(local, FileTime.fromMillis(MTIME));
        assertEquals(0, run("create", local.toString(), "/cr/x/y/h.txt"));
        Path made = mRoot.resolve("cr/x/y/h.txt");
        assertEquals("hello", Files.readString(made));
        assertEquals(MTIME, Files.getLastModifiedTime(made).toMillis());
    }

    @Test
    void testPutDeletesFirstOnlyWhenAsked(@TempDir Path pLocal) throws IOException {
        put("/put/f.bin", "old");
        String missing = pLocal.resolve("missing").toString();
        assertEquals(1, run("put", missing, "/put/f.bin"));
        assertEquals("old", Files.readString(mRoot.resolve("put/f.bin")));
        assertEquals(1, run("put", "--delete-first", missing, "/put/f.bin"));
        assertFalse(Files.exists(mRoot.resolve("put/f.bin")));
        Path local = Files.writeString(pLocal.resolve("new"), "new content");
        assertEquals(0, run("put", "--delete-first", local.toString(), "/put/f.bin", "MULTIPART", "4"));
        assertEquals("new content", Files.readString(mRoot.resolve("put/f.bin")));
        assertEquals("uploaded 11 bytes to /put/f.bin\n", mOut);
    }

    @Test
    void testInfo() {
        assertEquals(0, run("info", "/"));
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir\n", mOut);
    }

    @Test
    void testDfAndMd5sumNotAvailable() throws IOException {
        put("/df/f.txt", "x");
        assertEquals(1, run("df", "/df/f.txt"));
        assertTrue(mErr.contains("operation not available"), mErr);
        assertEquals(1, run("md5sum", "/df/f.txt"));
        assertTrue(mErr.contains("operation not available"), mErr);
    }

    @Test
    void testGetRange(@TempDir Path pLocal) throws IOException {
        put("/get/f.bin", "0123456789");
        Path local = pLocal.resolve("copy");
        assertEquals(0, run("get", "/get/f.bin", local.toString(), "3", "4"));
        assertEquals("3456", Files.readString(local));
        assertEquals("downloaded 4 bytes to " + local + "\n", mOut);
    }

    @Test
    void testWrongPassword() {
        assertEquals(1, runWith(uri("wrong", true), "ls", "/"));
        assertTrue(mErr.contains("INVALID_LOGIN_PASSWORD: Access Denied"), mErr);
    }

    @Test
    void testNoAccountAndNoEgress() {
        assertEquals(1, runWith(uri("secret", false), "ls", "/"));
        assertTrue(mErr.contains("No Account."), mErr);
    }
}
