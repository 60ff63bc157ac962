// A stand-in of the Limelight storage service for tests and tries on this machine: a small HTTP
// server on 127.0.0.1 that keeps objects as real files and folders under a storage root folder.
package limelightstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The running server: tokens, storage paths and the HTTP end points. JSON-RPC methods are in
 * {@link StubRpc}, multipart uploads in {@link StubMultiparts}.
 */
public final class LimelightStub {

    static final int EXPIRED_TOKEN = -10001;
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[;\\s]name=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private final Path mRoot;
    private final Path mTempDir;
    private final String mUser;
    private final String mPassword;
    private final long mTokenMillis;
    private final Map<String, Long> mTokens = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final StubMultiparts mMultiparts;
    private final StubRpc mRpc;
    private final ExecutorService mExecutor;
    private final HttpServer mServer;

    private LimelightStub(Path pRoot, String pUser, String pPassword, long pTokenSeconds, int pPort) throws IOException {
        mRoot = pRoot;
        mTempDir = Files.createTempDirectory("limelightstub-");
        mUser = pUser;
        mPassword = pPassword;
        mTokenMillis = pTokenSeconds <= 0 ? 0 : pTokenSeconds * 1000;
        mMultiparts = new StubMultiparts(this, mTempDir);
        mRpc = new StubRpc(this, mMultiparts);
        mExecutor = Executors.newCachedThreadPool(pRunnable -> {
            Thread thread = new Thread(pRunnable, "limelightstub-http");
            thread.setDaemon(true);
            return thread;
        });
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 64);
        mServer.createContext("/jsonrpc", pEx -> handle(pEx, this::onJsonRpc));
        mServer.createContext("/post/raw", pEx -> handle(pEx, this::onRawUpload));
        mServer.createContext("/post/file", pEx -> handle(pEx, this::onFormUpload));
        mServer.createContext("/multipart/piece", pEx -> handle(pEx, this::onPiece));
        mServer.createContext("/egress/", pEx -> handle(pEx, this::onEgress));
        mServer.setExecutor(mExecutor);
    }

    /**
     * Start on 127.0.0.1 (port 0: a free one) for a root folder; tokens live pTokenSeconds (&lt;= 0: ever).
     */
    public static LimelightStub start(File pRoot, int pPort, String pUser, String pPassword, long pTokenSeconds)
            throws IOException {
        Path root = pRoot.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        LimelightStub stub = new LimelightStub(root, pUser, pPassword, pTokenSeconds, pPort);
        stub.mServer.start();
        return stub;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getApiUri() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public String getEgressUri() {
        return getApiUri() + "egress/";
    }

    /** Stop, and drop the temp folder. */
    public void close() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        try (Stream<Path> walk = Files.walk(mTempDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(pPath -> pPath.toFile().delete());
        } catch (IOException ex) {
            // already gone
        }
    }

    /** Args: ROOT PORT USER PASSWORD [TOKEN_SECONDS]. Runs until killed. */
    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length < 4 || pArgs.length > 5) {
            System.err.println("usage: limelightstub.LimelightStub ROOT PORT USER PASSWORD [TOKEN_SECONDS]");
            System.exit(2);
        }
        long seconds = pArgs.length == 5 ? Long.parseLong(pArgs[4]) : 0;
        LimelightStub stub = start(new File(pArgs[0]), Integer.parseInt(pArgs[1]), pArgs[2], pArgs[3], seconds);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("limelightstub api " + stub.getApiUri() + " egress " + stub.getEgressUri());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ----- tokens, paths, files -----

    String login(String pUser, String pPassword) {
        if (!mUser.equals(pUser) || !mPassword.equals(pPassword)) {
            return null;
        }
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        mTokens.put(token, System.currentTimeMillis());
        return token;
    }

    void logout(String pToken) {
        mTokens.remove(pToken);
    }

    boolean isValid(String pToken) {
        Long created = pToken == null ? null : mTokens.get(pToken);
        if (created != null && mTokenMillis > 0 && System.currentTimeMillis() - created >= mTokenMillis) {
            mTokens.remove(pToken);
            return false;
        }
        return created != null;
    }

    /** The file of a storage path ("/a/b"); null when invalid or escaping the root. */
    Path resolve(String pPath) {
        if (pPath == null || pPath.isEmpty() || pPath.indexOf('\0') >= 0) {
            return null;
        }
        Path res = mRoot;
        for (String segment : pPath.split("/")) {
            if (segment.equals("..")) {
                if (res.equals(mRoot)) {
                    return null;
                }
                res = res.getParent();
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                res = res.resolve(segment);
            }
        }
        return res;
    }

    boolean isRoot(Path pPath) {
        return mRoot.equals(pPath);
    }

    /** Whether a folder on the way to a resolved path is a file. */
    boolean throughFile(Path pPath) {
        for (Path dir = pPath; !isRoot(dir); dir = dir.getParent()) {
            if (Files.isRegularFile(dir.getParent())) {
                return true;
            }
        }
        return false;
    }

    Path newTempFile() throws IOException {
        return Files.createTempFile(mTempDir, "up-", ".tmp");
    }

    /** Read a stream fully into a file; returns the SHA-256 hex. */
    static String receive(InputStream pIn, Path pFile) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = pIn; OutputStream out = Files.newOutputStream(pFile)) {
            copy(in, out, Long.MAX_VALUE, digest);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Copy up to pMax bytes, feeding them to pDigest when given. */
    private static void copy(InputStream pIn, OutputStream pOut, long pMax, MessageDigest pDigest) throws IOException {
        byte[] buffer = new byte[65536];
        for (long left = pMax, n; left > 0 && (n = pIn.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; ) {
            if (pDigest != null) {
                pDigest.update(buffer, 0, (int) n);
            }
            pOut.write(buffer, 0, (int) n);
            left -= n;
        }
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ----- HTTP -----

    private interface Handler {
        void run(HttpExchange pEx) throws Exception;
    }

    private void handle(HttpExchange pEx, Handler pHandler) {
        try {
            pHandler.run(pEx);
        } catch (Throwable ex) {
            try {
                drain(pEx);
                pEx.getResponseHeaders().set("X-Agile-Status", "-5");
                reply(pEx, 500, "internal error: " + ex);
            } catch (Throwable ignore) {
                // reply begun
            }
        } finally {
            pEx.close();
        }
    }

    private static void reply(HttpExchange pEx, int pStatus, String pText) throws IOException {
        byte[] body = pText.getBytes(StandardCharsets.UTF_8);
        if (!pEx.getResponseHeaders().containsKey("Content-Type")) {
            pEx.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        pEx.sendResponseHeaders(pStatus, body.length == 0 ? -1 : body.length);
        try (OutputStream out = pEx.getResponseBody()) {
            out.write(body);
        }
    }

    private static void drain(HttpExchange pEx) throws IOException {
        try (InputStream in = pEx.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
    }

    /** 200 with X-Agile-Checksum, or an error status; X-Agile-Status holds the code. */
    private static void uploadReply(HttpExchange pEx, int pCode, String pChecksum) throws IOException {
        pEx.getResponseHeaders().set("X-Agile-Status", String.valueOf(pCode));
        if (pCode == 0) {
            pEx.getResponseHeaders().set("X-Agile-Checksum", pChecksum);
        }
        int status = pCode == 0 ? 200 : pCode == EXPIRED_TOKEN ? 401 : pCode == -1 || pCode == -2 ? 404
                : pCode == -7 || pCode == -8 || pCode == -17 ? 409 : 400;
        reply(pEx, status, pCode == 0 ? "" : "upload failed with code " + pCode);
    }

    /** Drain and answer an upload without a valid token; false then. */
    private boolean admit(HttpExchange pEx) throws IOException {
        if (!isValid(pEx.getRequestHeaders().getFirst("X-Agile-Authorization"))) {
            drain(pEx);
            uploadReply(pEx, EXPIRED_TOKEN, null);
            return false;
        }
        return true;
    }

    private void onJsonRpc(HttpExchange pEx) throws IOException {
        String request;
        try (InputStream in = pEx.getRequestBody()) {
            request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        pEx.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(pEx, 200, mRpc.handle(request));
    }

    /** The file an upload goes to, in an existing folder; null when invalid (code in pCode[0]). */
    private Path target(String pDirectory, String pName, int[] pCode) {
        Path dir = pDirectory == null ? null : resolve(pDirectory);
        if (dir == null || pName == null || pName.isEmpty() || pName.contains("/") || pName.equals(".")
                || pName.equals("..")) {
            pCode[0] = -16;
        } else if (!Files.isDirectory(dir)) {
            pCode[0] = -1;
        } else if (Files.isDirectory(dir.resolve(pName))) {
            pCode[0] = -7;
        }
        return pCode[0] == 0 ? dir.resolve(pName) : null;
    }

    private static String urlDecode(String pValue) {
        try {
            return pValue == null ? null : URLDecoder.decode(pValue, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private void onRawUpload(HttpExchange pEx) throws IOException {
        if (!admit(pEx)) {
            return;
        }
        int[] code = {0};
        Path target = target(urlDecode(pEx.getRequestHeaders().getFirst("X-Agile-Directory")),
                urlDecode(pEx.getRequestHeaders().getFirst("X-Agile-Basename")), code);
        String mtime = pEx.getRequestHeaders().getFirst("X-Agile-MTime");
        mtime = mtime == null ? "0" : mtime.trim();
        if (code[0] == 0 && !mtime.matches("\\d{1,18}")) {
            code[0] = -20;
        }
        store(pEx, pEx.getRequestBody(), target, code[0], code[0] == 0 ? Long.parseLong(mtime) : 0);
    }

    private void onFormUpload(HttpExchange pEx) throws IOException {
        if (!admit(pEx)) {
            return;
        }
        byte[] body;
        try (InputStream in = pEx.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, byte[]> parts = formParts(body, pEx.getRequestHeaders().getFirst("Content-Type"));
        byte[] content = parts == null ? null : parts.get("uploadFile");
        if (content == null) {
            uploadReply(pEx, -21, null);
            return;
        }
        int[] code = {0};
        Path target = target(formValue(parts.get("directory")), formValue(parts.get("basename")), code);
        store(pEx, new ByteArrayInputStream(content), target, code[0], 0);
    }

    /** Receive the content into a temp file, move it to the target when pCode is 0, and answer. */
    private void store(HttpExchange pEx, InputStream pIn, Path pTarget, int pCode, long pMtime) throws IOException {
        Path temp = newTempFile();
        try {
            String checksum = receive(pIn, temp);
            if (pCode == 0) {
                Files.move(temp, pTarget, StandardCopyOption.REPLACE_EXISTING);
                if (pMtime > 0) {
                    Files.setLastModifiedTime(pTarget, FileTime.from(pMtime, TimeUnit.SECONDS));
                }
            }
            uploadReply(pEx, pCode, checksum);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Split a multipart/form-data body into its parts by name; null when it is none. Bytes map
     * one to one to ISO-8859-1 chars, so plain string search finds the boundaries.
     */
    private static Map<String, byte[]> formParts(byte[] pBody, String pContentType) {
        Matcher boundary = pContentType == null ? null : BOUNDARY.matcher(pContentType);
        if (boundary == null || !boundary.find()) {
            return null;
        }
        String delimiter = "--" + (boundary.group(1) != null ? boundary.group(1) : boundary.group(2));
        String body = new String(pBody, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> res = new HashMap<>();
        int pos = body.indexOf(delimiter);
        while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
            int headers = body.indexOf("\r\n", pos) + 2;
            int content = body.indexOf("\r\n\r\n", headers - 2) + 4;
            int end = body.indexOf("\r\n" + delimiter, content);
            if (headers < 2 || content < 4 || end < 0) {
                return null;
            }
            Matcher name = PART_NAME.matcher(body.substring(headers, content));
            if (name.find()) {
                res.put(name.group(1), body.substring(content, end).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = end + 2;
        }
        return pos < 0 ? null : res;
    }

    private static String formValue(byte[] pValue) {
        return pValue == null ? null : urlDecode(new String(pValue, StandardCharsets.UTF_8));
    }

    private void onPiece(HttpExchange pEx) throws IOException {
        if (!admit(pEx)) {
            return;
        }
        String part = pEx.getRequestHeaders().getFirst("X-Agile-Part");
        int number = part != null && part.trim().matches("\\d{1,9}") ? Integer.parseInt(part.trim()) : -1;
        String[] result = mMultiparts.storePiece(pEx.getRequestHeaders().getFirst("X-Agile-MultiPart"), number,
                pEx.getRequestBody());
        uploadReply(pEx, Integer.parseInt(result[0]), result[1]);
    }

    private void onEgress(HttpExchange pEx) throws IOException {
        drain(pEx);
        // '+' is no space in a path
        String path = urlDecode(pEx.getRequestURI().getRawPath().substring(8).replace("+", "%2B"));
        Path file = path == null ? null : resolve("/" + path);
        if (file == null || !Files.isRegularFile(file)) {
            reply(pEx, 404, "not found");
            return;
        }
        long size = Files.size(file);
        Matcher range = RANGE.matcher(String.valueOf(pEx.getRequestHeaders().getFirst("Range")).trim());
        boolean partial = size > 0 && range.matches()
                && (range.group(2).isEmpty() || Long.parseLong(range.group(2)) >= Long.parseLong(range.group(1)));
        long from = partial ? Long.parseLong(range.group(1)) : 0;
        long to = partial && !range.group(2).isEmpty() ? Math.min(size, Long.parseLong(range.group(2)) + 1) : size;
        if (partial && from >= size) {
            pEx.getResponseHeaders().set("Content-Range", "bytes */" + size);
            reply(pEx, 416, "range not satisfiable");
            return;
        }
        pEx.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (partial) {
            pEx.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + size);
        }
        pEx.sendResponseHeaders(partial ? 206 : 200, to == from ? -1 : to - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = pEx.getResponseBody()) {
            in.skipNBytes(from);
            copy(in, out, to - from, null);
        }
    }
}
