// A stand-in of the Limelight storage service for tests and tries on this machine: the multipart
// uploads, kept in memory while the server runs, with their pieces as files in a temp folder.
package limelightstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Multipart uploads. States are numbered as the client's MultipartStatus.State ordinals (NEW 1,
 * SUCCESS 6, ABORT 10), pieces as MultipartPartStatus.State ordinals (COMPLETE 3, SUCCESS 6).
 */
final class StubMultiparts {

    private static final int NEW = 1;
    private static final int SUCCESS = 6;
    private static final int ABORT = 10;
    private static final int PIECE_COMPLETE = 3;

    private static final class Upload {
        private final String mId = UUID.randomUUID().toString().replace("-", "");
        private final long mCreated = System.currentTimeMillis() / 1000;
        private final TreeMap<Integer, Path> mPieces = new TreeMap<>();
        private String mPath;
        private Path mTarget;
        private long mMtime;
        private volatile int mState = NEW;
    }

    private final LimelightStub mStub;
    private final Path mPieceDir;
    private final Map<String, Upload> mUploads = new LinkedHashMap<>();

    StubMultiparts(LimelightStub pStub, Path pPieceDir) {
        mStub = pStub;
        mPieceDir = pPieceDir;
    }

    private synchronized Upload find(String pMpid) {
        return mUploads.get(pMpid);
    }

    /**
     * @return {code, mpid}; -16 bad path, -20 bad mtime, -23 parent missing.
     */
    JsonObject create(String pPath, long pMtime) {
        Path target = mStub.resolve(pPath);
        int code = target == null || mStub.isRoot(target) || Files.isDirectory(target) ? -16 : pMtime < 0 ? -20
                : !Files.isDirectory(target.getParent()) ? -23 : 0;
        if (code != 0) {
            return StubRpc.code(code);
        }
        Upload upload = new Upload();
        upload.mPath = pPath;
        upload.mTarget = target;
        upload.mMtime = pMtime;
        synchronized (this) {
            mUploads.put(upload.mId, upload);
        }
        JsonObject res = StubRpc.code(0);
        res.addProperty("mpid", upload.mId);
        return res;
    }

    /** Store a piece (replacing one of the same number) after reading the body; {code, checksum}. */
    String[] storePiece(String pMpid, int pNumber, InputStream pBody) throws IOException {
        Upload upload = find(pMpid);
        Path temp = mStub.newTempFile();
        try {
            String checksum = LimelightStub.receive(pBody, temp);
            if (upload == null || pNumber < 1) {
                return new String[] {upload == null ? "-2" : "-3", null};
            }
            synchronized (upload) {
                if (upload.mState != NEW) {
                    return new String[] {upload.mState == ABORT ? "-17" : "-8", null};
                }
                Path piece = mPieceDir.resolve(upload.mId + "." + pNumber);
                Files.move(temp, piece, StandardCopyOption.REPLACE_EXISTING);
                upload.mPieces.put(pNumber, piece);
            }
            return new String[] {"0", checksum};
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Join pieces 1..n into the object. @return {code, numpieces}.
     */
    JsonObject complete(String pMpid) throws IOException {
        Upload upload = find(pMpid);
        if (upload == null) {
            return StubRpc.code(-2);
        }
        synchronized (upload) {
            int code = upload.mState != NEW ? (upload.mState == ABORT ? -17 : -8) : upload.mPieces.isEmpty() ? -4
                    : upload.mPieces.lastKey() != upload.mPieces.size() ? -5
                    : !Files.isDirectory(upload.mTarget.getParent()) || Files.isDirectory(upload.mTarget) ? -16 : 0;
            if (code != 0) {
                return StubRpc.code(code);
            }
            Path joined = mStub.newTempFile();
            try {
                try (OutputStream out = Files.newOutputStream(joined)) {
                    for (Path piece : upload.mPieces.values()) {
                        Files.copy(piece, out);
                    }
                }
                Files.move(joined, upload.mTarget, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(joined);
            }
            if (upload.mMtime > 0) {
                Files.setLastModifiedTime(upload.mTarget, FileTime.from(upload.mMtime, TimeUnit.SECONDS));
            }
            for (Path piece : upload.mPieces.values()) {
                Files.deleteIfExists(piece);
            }
            upload.mState = SUCCESS;
            JsonObject res = StubRpc.code(0);
            res.addProperty("numpieces", upload.mPieces.size());
            return res;
        }
    }

    int abort(String pMpid) throws IOException {
        Upload upload = find(pMpid);
        if (upload == null) {
            return -2;
        }
        synchronized (upload) {
            if (upload.mState != NEW) {
                return -18;
            }
            upload.mState = ABORT;
            for (Path piece : upload.mPieces.values()) {
                Files.deleteIfExists(piece);
            }
            upload.mPieces.clear();
            return 0;
        }
    }

    JsonObject status(String pMpid) {
        Upload upload = find(pMpid);
        return upload == null ? StubRpc.code(-2) : status(upload);
    }

    private static JsonObject status(Upload pUpload) {
        JsonObject res = StubRpc.code(0);
        synchronized (pUpload) {
            res.addProperty("mpid", pUpload.mId);
            res.addProperty("path", pUpload.mPath);
            res.addProperty("created", pUpload.mCreated);
            res.addProperty("mtime", pUpload.mMtime);
            res.addProperty("state", pUpload.mState);
            res.addProperty("numpieces", pUpload.mPieces.size());
        }
        return res;
    }

    /** Open uploads from an offset: {code, multipart, last}; last: next offset, 0 at the end. */
    JsonObject list(int pOffset, int pCount) {
        if (pCount <= 0 || pOffset < 0) {
            return StubRpc.code(pCount <= 0 ? -14 : -3);
        }
        List<Upload> open = new ArrayList<>();
        synchronized (this) {
            mUploads.values().stream().filter(pUpload -> pUpload.mState == NEW).forEach(open::add);
        }
        JsonArray array = new JsonArray();
        int end = (int) Math.min(open.size(), (long) pOffset + pCount);
        for (int i = pOffset; i < end; i++) {
            array.add(status(open.get(i)));
        }
        JsonObject res = StubRpc.code(0);
        res.add("multipart", array);
        res.addProperty("last", end < open.size() ? end : 0);
        return res;
    }

    /** Pieces above pAfter: {code, pieces, lastpiece}; lastpiece: last listed if more follow, else 0. */
    JsonObject listPieces(String pMpid, int pAfter, int pCount) {
        Upload upload = find(pMpid);
        if (upload == null || pCount <= 0 || pAfter < 0) {
            return StubRpc.code(upload == null ? -2 : pCount <= 0 ? -14 : -3);
        }
        JsonArray array = new JsonArray();
        int last = 0;
        synchronized (upload) {
            for (Integer number : upload.mPieces.tailMap(pAfter, false).keySet()) {
                if (array.size() == pCount) {
                    last = array.get(pCount - 1).getAsJsonObject().get("number").getAsInt();
                    break;
                }
                JsonObject piece = new JsonObject();
                piece.addProperty("number", number);
                piece.addProperty("state", upload.mState == SUCCESS ? SUCCESS : PIECE_COMPLETE);
                array.add(piece);
            }
        }
        JsonObject res = StubRpc.code(0);
        res.add("pieces", array);
        res.addProperty("lastpiece", last);
        return res;
    }
}
