// A stand-in of the Limelight storage service for tests and tries on this machine: the JSON-RPC 2.0
// methods on POST /jsonrpc, working on the files and folders under the storage root.
package limelightstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The JSON-RPC methods; params come in the order of the client's Api interface. */
final class StubRpc {

    /** Methods answering a plain int code; the others answer an object with "code". */
    private static final Set<String> INT_METHODS = Set.of("logout", "makeDir", "makeDir2", "deleteDir",
            "deleteFile", "deleteObject", "rename", "setMTime", "copyFile", "abortMultipart");
    private static final Set<String> OBJECT_METHODS = Set.of("noop", "stat", "listDir", "listFile",
            "createMultipart", "completeMultipart", "getMultipartStatus", "listMultipart", "listMultipartPiece");

    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final LimelightStub mStub;
    private final StubMultiparts mMultiparts;

    StubRpc(LimelightStub pStub, StubMultiparts pMultiparts) {
        mStub = pStub;
        mMultiparts = pMultiparts;
    }

    /** Answer one JSON-RPC request text with a reply text. */
    String handle(String pRequest) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", JsonNull.INSTANCE);
        JsonObject error = code(-32700);
        try {
            JsonObject request = JsonParser.parseString(pRequest).getAsJsonObject();
            reply.add("id", request.has("id") ? request.get("id") : JsonNull.INSTANCE);
            error = code(-32600);
            String method = request.get("method").getAsString();
            JsonElement params = request.has("params") ? request.get("params") : new JsonArray();
            error = code(-32602);
            JsonElement result = call(method, params.getAsJsonArray());
            if (result != null) {
                reply.add("result", result);
                return mGson.toJson(reply);
            }
            error = code(-32601);
            error.addProperty("message", "Method not found: " + method);
        } catch (IOException | RuntimeException ex) {
            error = ex instanceof IOException ? code(-32603) : error;
            error.addProperty("message", ex.toString());
        }
        reply.add("error", error);
        return mGson.toJson(reply);
    }

    private static String str(JsonArray pArgs, int pIndex) {
        JsonElement el = pArgs.get(pIndex);
        return el.isJsonNull() ? null : el.getAsString();
    }

    private static long num(JsonArray pArgs, int pIndex) {
        JsonElement el = pArgs.get(pIndex);
        return el.isJsonNull() ? 0 : el.getAsLong();
    }

    static JsonObject code(int pCode) {
        JsonObject res = new JsonObject();
        res.addProperty("code", pCode);
        return res;
    }

    /**
     * @return The result, or null for an unknown method.
     */
    private JsonElement call(String pMethod, JsonArray pArgs) throws IOException {
        if (pMethod.equals("login")) {
            String token = mStub.login(str(pArgs, 0), str(pArgs, 1));
            Path root = mStub.resolve("/");
            return JsonParser.parseString(token == null ? "[null]" : "[\"" + token + "\",{\"gid\":"
                    + Files.getAttribute(root, "unix:gid") + ",\"uid\":" + Files.getAttribute(root, "unix:uid") + "}]");
        }
        boolean intResult = INT_METHODS.contains(pMethod);
        if (!intResult && !OBJECT_METHODS.contains(pMethod)) {
            return null;
        }
        if (!mStub.isValid(str(pArgs, 0))) {
            return intResult ? new JsonPrimitive(LimelightStub.EXPIRED_TOKEN) : code(LimelightStub.EXPIRED_TOKEN);
        }
        switch (pMethod) {
            case "noop": return code(0);
            case "stat": return stat(mStub.resolve(str(pArgs, 1)));
            case "listDir": return list(pArgs, true);
            case "listFile": return list(pArgs, false);
            case "createMultipart": return mMultiparts.create(str(pArgs, 1), num(pArgs, 3));
            case "completeMultipart": return mMultiparts.complete(str(pArgs, 1));
            case "getMultipartStatus": return mMultiparts.status(str(pArgs, 1));
            case "listMultipart": return mMultiparts.list((int) num(pArgs, 1), (int) num(pArgs, 2));
            case "listMultipartPiece":
                return mMultiparts.listPieces(str(pArgs, 1), (int) num(pArgs, 2), (int) num(pArgs, 3));
            default: return new JsonPrimitive(intCall(pMethod, pArgs));
        }
    }

    private int intCall(String pMethod, JsonArray pArgs) throws IOException {
        Path path = pMethod.equals("logout") ? null : mStub.resolve(str(pArgs, 1));
        switch (pMethod) {
            case "logout": mStub.logout(str(pArgs, 0)); return 0;
            case "makeDir": return makeDir(path, false);
            case "makeDir2": return makeDir(path, true);
            case "deleteDir": return delete(path, true, false);
            case "deleteFile": return delete(path, false, true);
            case "deleteObject": return delete(path, true, true);
            case "rename": return rename(path, mStub.resolve(str(pArgs, 2)));
            case "copyFile": return copyFile(path, mStub.resolve(str(pArgs, 2)));
            case "setMTime": return setMTime(path, num(pArgs, 2));
            default: return mMultiparts.abort(str(pArgs, 1));
        }
    }

    private int makeDir(Path pDir, boolean pParents) throws IOException {
        int code = pDir == null ? -1 : Files.exists(pDir) ? -2
                : !pParents && !Files.isDirectory(pDir.getParent()) || mStub.throughFile(pDir) ? -3 : 0;
        if (code == 0) {
            Files.createDirectories(pDir);
        }
        return code;
    }

    /** Delete a file and/or an empty folder. */
    private int delete(Path pPath, boolean pDirs, boolean pFiles) throws IOException {
        int code = pPath == null || !Files.exists(pPath) ? -1 : mStub.isRoot(pPath) ? -6
                : (Files.isDirectory(pPath) ? !pDirs : !pFiles) ? -7 : 0;
        try {
            if (code == 0) {
                Files.delete(pPath);
            }
            return code;
        } catch (DirectoryNotEmptyException ex) {
            return -7;
        }
    }

    private int rename(Path pSource, Path pTarget) throws IOException {
        int code = pSource == null || !Files.exists(pSource) ? -1
                : pTarget == null || mStub.isRoot(pSource) || pTarget.startsWith(pSource) ? -7
                : Files.exists(pTarget) ? -2 : !Files.isDirectory(pTarget.getParent()) ? -3 : 0;
        if (code == 0) {
            Files.move(pSource, pTarget);
        }
        return code;
    }

    private int copyFile(Path pSource, Path pTarget) throws IOException {
        int code = pSource == null || !Files.exists(pSource) ? -1
                : pTarget == null || !Files.isRegularFile(pSource) || Files.isDirectory(pTarget) ? -3
                : !Files.isDirectory(pTarget.getParent()) ? -2 : 0;
        if (code == 0) {
            Path temp = mStub.newTempFile();
            try {
                Files.copy(pSource, temp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temp, pTarget, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        }
        return code;
    }

    private int setMTime(Path pPath, long pSeconds) throws IOException {
        int code = pPath == null || !Files.exists(pPath) ? -1 : pSeconds < 0 ? -27 : 0;
        if (code == 0) {
            Files.setLastModifiedTime(pPath, FileTime.from(pSeconds, TimeUnit.SECONDS));
        }
        return code;
    }

    /**
     * @return {code, type, size, mtime, ctime, uid, gid}, or {"code":-1} when missing.
     */
    private JsonObject stat(Path pPath) throws IOException {
        BasicFileAttributes attributes;
        try {
            if (pPath == null || mStub.throughFile(pPath)) {
                return code(-1);
            }
            attributes = Files.readAttributes(pPath, BasicFileAttributes.class);
        } catch (NoSuchFileException ex) {
            return code(-1);
        }
        JsonObject res = code(0);
        res.addProperty("type", attributes.isDirectory() ? 1 : 2);
        res.addProperty("size", attributes.isDirectory() ? 0 : attributes.size());
        res.addProperty("mtime", attributes.lastModifiedTime().to(TimeUnit.SECONDS));
        res.addProperty("ctime", attributes.creationTime().to(TimeUnit.SECONDS));
        res.addProperty("uid", (Number) Files.getAttribute(pPath, "unix:uid"));
        res.addProperty("gid", (Number) Files.getAttribute(pPath, "unix:gid"));
        return res;
    }

    /** listDir / listFile (token, path, count, cookie, withStat); cookie: offset in the sorted names. */
    private JsonObject list(JsonArray pArgs, boolean pDirs) throws IOException {
        Path dir = mStub.resolve(str(pArgs, 1));
        long count = num(pArgs, 2);
        BigInteger cookie = pArgs.get(3).isJsonNull() ? BigInteger.ZERO : pArgs.get(3).getAsBigInteger();
        boolean withStat = pArgs.size() > 4 && !pArgs.get(4).isJsonNull() && pArgs.get(4).getAsBoolean();
        if (dir == null || !Files.isDirectory(dir)) {
            return code(-1);
        }
        if (count <= 0) {
            return code(-12);
        }
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            stream.forEach(pEntry -> {
                if (Files.isDirectory(pEntry) == pDirs) {
                    entries.add(pEntry);
                }
            });
        }
        entries.sort(Comparator.comparing(pEntry -> pEntry.getFileName().toString()));
        if (cookie.signum() < 0 || cookie.compareTo(BigInteger.valueOf(entries.size())) > 0) {
            return code(-11);
        }
        int from = cookie.intValue();
        int to = (int) Math.min(entries.size(), from + count);
        JsonArray array = new JsonArray();
        for (Path entry : entries.subList(from, to)) {
            JsonObject item = new JsonObject();
            item.addProperty("name", entry.getFileName().toString());
            item.addProperty("type", pDirs ? 1 : 2);
            if (withStat) {
                item.add("stat", stat(entry));
            }
            array.add(item);
        }
        JsonObject res = code(0);
        res.addProperty("cookie", to < entries.size() ? to : 0);
        res.add("list", array);
        return res;
    }
}
