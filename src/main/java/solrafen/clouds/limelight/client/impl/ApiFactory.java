/*
 * Builds the working Api object. createApi wraps an HttpClient and endpoint URI in a JSON-RPC
 * transport, gives a JsonRpcInvoker a Gson carrying six custom deserializers, and asks the invoker
 * for an Api implementation. The deserializers map the service's JSON replies onto the client
 * model types and fill many absent fields with defaults: -1, zero, null or Long.MIN_VALUE. They
 * share the per-thread ApiParsingContext. FileObjectDeserializer stores each entry's directory
 * flag there before its stat is decoded and reads the base path to prefix names. MultipartStatus
 * decoding reads the fallback multipart ID from it.
 */
package solrafen.clouds.limelight.client.impl;

import solrafen.clouds.limelight.client.jsonrpc.HttpClientJsonRpcClientTransport;
import solrafen.clouds.limelight.client.jsonrpc.JsonRpcInvoker;
import solrafen.clouds.limelight.client.model.FileListResponse;
import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.client.model.LoginResponse;
import solrafen.clouds.limelight.client.model.MultipartPartStatus;
import solrafen.clouds.limelight.client.model.MultipartStatus;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;

/**
 * Factory class for creating the JSON RPC API implementation.
 */

class ApiFactory {

    /**
     * Configure the GsonBuilder with the custom deserializers.
     * @return GsonBuilder
     */
    static GsonBuilder createGsonBuilder() {
        // Each registration binds one model class to its decoder. FileObject and FileStats are
        // also decoded directly through their INSTANCE singletons when nested in lists and
        // entries.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(LoginResponse.class,
                                        new LoginResponseDeserializer());
        gsonBuilder.registerTypeAdapter(FileListResponse.class,
                                        new FileListDeserializer());
        gsonBuilder.registerTypeAdapter(FileObject.class,
                                        new FileObjectDeserializer());
        gsonBuilder.registerTypeAdapter(FileStats.class,
                                        new FileStatsDeserializer());
        gsonBuilder.registerTypeAdapter(MultipartStatus.class,
                                        new MultipartStatusDeserializer());
        gsonBuilder.registerTypeAdapter(MultipartPartStatus.class,
                                        new MultipartPartStatusDeserializer());
        // The builder is returned unbuilt; createApi calls create() on it.
        return gsonBuilder;
    }

    public static Api createApi(final URI pUri,
                                final HttpClient pHttpClient)
            throws Exception {
        // The transport carries requests to pUri over the caller's HttpClient. The invoker
        // receives the Gson with the custom adapters before it produces the Api for that
        // transport.
        HttpClientJsonRpcClientTransport transport
                = new HttpClientJsonRpcClientTransport(pHttpClient, pUri);
        JsonRpcInvoker invoker = new JsonRpcInvoker();
        GsonBuilder gsonBuilder = createGsonBuilder();
        invoker.setGson(gsonBuilder.create());
        return invoker.get(transport, Api.class);
    }

    private static class LoginResponseDeserializer
            implements JsonDeserializer<LoginResponse> {

        @Override
        public LoginResponse deserialize(JsonElement pJson,
                                         Type pTypeOfT,
                                         JsonDeserializationContext pContext)
                throws JsonParseException {
            // The reply is a JSON array: element 0 is the token and element 1 is an object holding
            // gid and uid. A JSON-null token returns null before element 1 is read.
            JsonArray array = pJson.getAsJsonArray();
            JsonElement tokenJson = array.get(0);
            if (tokenJson == null || tokenJson.isJsonNull()) {
                return null;
            }
            String token = tokenJson.getAsString();
            JsonObject giduid = array.get(1).getAsJsonObject();
            long gid = giduid.get("gid").getAsLong();
            long uid = giduid.get("uid").getAsLong();
            return new LoginResponse(token, gid, uid);
        }
    }

    private static class FileListDeserializer
            implements JsonDeserializer<FileListResponse> {

        @Override
        public FileListResponse deserialize(JsonElement pJson,
                                            Type pTypeOfT,
                                            JsonDeserializationContext pContext)
                throws JsonParseException {
            JsonObject listObj = pJson.getAsJsonObject();
            // code is read with no default, while cookie falls back to BigInteger.ZERO when the
            // key is absent.
            int code = listObj.get("code").getAsInt();
            BigInteger cookie = asBigInteger(
                    listObj.get("cookie"),
                    BigInteger.ZERO);
            FileListResponse res = new FileListResponse(code, cookie);
            // Entries are appended straight into the list held by the new response. If the reply
            // has no list key, nothing is added.
            ArrayList<FileObject> list = res.getList();
            JsonArray array = listObj.getAsJsonArray("list");
            if (array != null) {
                for (JsonElement el : array) {
                    // Each entry goes straight to the FileObjectDeserializer singleton, which sets
                    // the per-thread directory flag and applies the base-path prefix.
                    FileObject f = FileObjectDeserializer.INSTANCE.deserialize(
                            el,
                            FileObject.class,
                            pContext);
                    list.add(f);
                }
            }
            return res;
        }
    }

    private static class FileObjectDeserializer
            implements JsonDeserializer<FileObject> {

        private final static FileObjectDeserializer INSTANCE
                = new FileObjectDeserializer();

        @Override
        public FileObject deserialize(JsonElement pJson,
                                      Type pTypeOfT,
                                      JsonDeserializationContext pContext)
                throws JsonParseException {
            FileStats stats = null;
            JsonObject fileObj = pJson.getAsJsonObject();
            // Only a type of 1 marks a directory; any other value is a file. The type key is read
            // without a default.
            boolean isDir = fileObj.get("type").getAsInt() == 1;
            JsonElement statElement = fileObj.get("stat");
            if (statElement != null) {
                // The flag is stored before the stat is decoded because FileStatsDeserializer
                // falls back to it when the stat has no type of its own. Without a stat element,
                // the flag keeps its previous value.
                ApiParsingContext.setIsDir(isDir);
                stats = FileStatsDeserializer.INSTANCE.deserialize(
                        statElement, FileStats.class, pContext);
            }
            // The name is joined to the thread's base path with LimelightPaths.concat when one is
            // set; otherwise it is used as is.
            return new FileObject(
                    ApiParsingContext.appendPath(
                            fileObj.get("name").getAsString()),
                    isDir,
                    stats);
        }
    }

    private static class FileStatsDeserializer
            implements JsonDeserializer<FileStats> {

        private final static FileStatsDeserializer INSTANCE
                = new FileStatsDeserializer();

        @Override
        public FileStats deserialize(JsonElement pJson,
                                     Type pTypeOfT,
                                     JsonDeserializationContext pContext)
                throws JsonParseException {
            // Absent int and long fields become -1 and absent times Long.MIN_VALUE. Present ctime
            // and mtime are multiplied by 1000.
            JsonObject stat = pJson.getAsJsonObject();
            return new FileStats(
                    asInt(stat.get("code"), -1),
                    isDir(stat),
                    asLong(stat.get("uid"), -1),
                    asLong(stat.get("gid"), -1),
                    asTs(stat.get("ctime")),
                    asTs(stat.get("mtime")),
                    asLong(stat.get("size"), -1),
                    asInt(stat.get("state"), -1)
            );
        }

        private static boolean isDir(final JsonObject pStat) {
            // Type 1 gives true and type 0 gives false. A missing type reads as -1 and takes the
            // flag FileObjectDeserializer last stored for this thread; an explicit type of -1
            // takes the same fallback.
            int type = asInt(pStat.get("type"), -1);
            boolean isDir = type == 1;
            if (type == -1) {
                isDir = ApiParsingContext.isDir();
            }
            return isDir;
        }
    }

    private static class MultipartStatusDeserializer
            implements JsonDeserializer<MultipartStatus> {

        @Override
        public MultipartStatus deserialize(JsonElement pJson,
                                           Type pTypeOfT,
                                           JsonDeserializationContext pContext)
                throws JsonParseException {
            JsonObject status = pJson.getAsJsonObject();
            // mpid falls back to the ID stored with ApiParsingContext.setMpid on this thread.
            // created is converted to milliseconds, but mtime is kept as received and defaults to
            // 0. A missing state reaches State.from as -1.
            return new MultipartStatus(
                    asInt(status.get("code"), -1),
                    asString(status.get("mpid"),
                             ApiParsingContext.getMpid()),
                    asString(status.get("path"), null),
                    asTs(status.get("created")),
                    asLong(status.get("mtime"), 0),
                    MultipartStatus.State.from(
                            asInt(status.get("state"), -1)),
                    asString(status.get("error"), null),
                    asInt(status.get("numpieces"), -1));
        }
    }

    private static class MultipartPartStatusDeserializer
            implements JsonDeserializer<MultipartPartStatus> {

        @Override
        public MultipartPartStatus deserialize(JsonElement pJson,
                                               Type pTypeOfT,
                                               JsonDeserializationContext pContext)
                throws JsonParseException {
            JsonObject status = pJson.getAsJsonObject();
            // A missing number becomes -1 and a missing error null. A missing state is passed to
            // State.from as -1.
            return new MultipartPartStatus(
                    asInt(status.get("number"), -1),
                    MultipartPartStatus.State.from(
                            asInt(status.get("state"), -1)),
                    asString(status.get("error"), null));
        }
    }

    /**
     * Shared by the decoders above. Only an absent key, for which JsonObject.get returns Java
     * null, gives the default. Any present value, including JSON null, goes to Gson's conversion.
     */
    private static String asString(JsonElement pJsonElement,
                                   String pDefault) {
        if (pJsonElement == null) {
            return pDefault;
        }
        return pJsonElement.getAsString();
    }

    private static int asInt(JsonElement pJsonElement, int pDefault) {
        if (pJsonElement == null) {
            return pDefault;
        }
        return pJsonElement.getAsInt();
    }

    private static BigInteger asBigInteger(JsonElement pJsonElement, BigInteger pDefault) {
        if (pJsonElement == null) {
            return pDefault;
        }
        return pJsonElement.getAsBigInteger();
    }

    private static long asLong(JsonElement pJsonElement, long pDefault) {
        if (pJsonElement == null) {
            return pDefault;
        }
        return pJsonElement.getAsLong();
    }

    // Timestamp are reported in seconds, convert to millis
    private static long asTs(JsonElement pJsonElement) {
        // An absent timestamp becomes Long.MIN_VALUE. A present value in seconds is multiplied by
        // 1000, so 90 becomes 90000.
        if (pJsonElement == null) {
            return Long.MIN_VALUE;
        }
        return pJsonElement.getAsLong() * 1000;
    }
}
