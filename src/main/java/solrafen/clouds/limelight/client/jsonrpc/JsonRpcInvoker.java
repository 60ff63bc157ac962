package solrafen.clouds.limelight.client.jsonrpc;

import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a Java interface as a JSON-RPC 2.0 client: each call of an interface method is sent
 * as a request named after the method, with the arguments as positional params, and the reply's
 * "result" is decoded into the method's return type. A failed call throws a LimelightException, or
 * returns null from a method that declares none.
 */
public class JsonRpcInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(JsonRpcInvoker.class);

    /**
     * Request ids, shared by all proxies of this invoker.
     */
    private final AtomicLong mNextId = new AtomicLong(1);

    /**
     * Encodes the params and decodes the results.
     */
    private Gson mGson = new Gson();

    /**
     * Set the Gson used for params and results; proxies created afterwards use it.
     * @param pGson Gson instance.
     */
    public void setGson(Gson pGson) {
        mGson = pGson;
    }

    /**
     * Create a proxy of the interface that sends its calls through the transport.
     * @param pTransport Transport for the requests.
     * @param pInterface Interface to implement.
     * @return Proxy implementing the interface.
     */
    public <T> T get(HttpClientJsonRpcClientTransport pTransport, Class<T> pInterface) {
        Handler handler = new Handler(pTransport, pInterface, mGson);
        Object proxy = Proxy.newProxyInstance(pInterface.getClassLoader(), new Class<?>[] { pInterface }, handler);
        return pInterface.cast(proxy);
    }

    /**
     * Turns method calls into requests and replies into return values.
     */
    private class Handler implements InvocationHandler {

        private final HttpClientJsonRpcClientTransport mTransport;
        private final Class<?> mInterface;
        private final Gson mHandlerGson;

        Handler(HttpClientJsonRpcClientTransport pTransport, Class<?> pInterface, Gson pGson) {
            mTransport = pTransport;
            mInterface = pInterface;
            mHandlerGson = pGson;
        }

        @Override
        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
            if (pMethod.getDeclaringClass() == Object.class) {
                return invokeObjectMethod(pProxy, pMethod, pArgs);
            }
            long id = mNextId.getAndIncrement();
            JsonObject request = new JsonObject();
            request.addProperty("jsonrpc", "2.0");
            request.addProperty("id", id);
            request.addProperty("method", pMethod.getName());
            JsonArray params = new JsonArray();
            if (pArgs != null) {
                for (Object arg : pArgs) {
                    params.add(mHandlerGson.toJsonTree(arg));
                }
            }
            request.add("params", params);
            if (LOG.isDebugEnabled()) {
                // Only the method and id are logged: the params of login hold the password.
                LOG.debug("JSON-RPC request [" + pMethod.getName() + "] id [" + id + "]");
            }
            try {
                String reply = mTransport.call(mHandlerGson.toJson(request));
                return decodeReply(pMethod, id, reply);
            } catch (LimelightException ex) {
                // A method that declares no exception gets a null result instead, which its caller
                // reports as a transport error.
                if (pMethod.getExceptionTypes().length > 0) {
                    throw ex;
                }
                LOG.warn("JSON-RPC call [" + pMethod.getName() + "] id [" + id + "] failed: " + ex);
                return null;
            }
        }

        private Object decodeReply(Method pMethod, long pId, String pReply) throws LimelightException {
            try {
                JsonElement replyJson = JsonParser.parseString(pReply);
                if (!replyJson.isJsonObject()) {
                    throw new LimelightException(LimelightError.JSON_RPC,
                            "Reply to [" + pMethod.getName() + "] id [" + pId + "] is not a JSON object");
                }
                JsonObject replyObj = replyJson.getAsJsonObject();
                JsonElement error = replyObj.get("error");
                if (error != null && !error.isJsonNull()) {
                    throw new LimelightException(LimelightError.JSON_RPC, errorMessage(pMethod, error));
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("JSON-RPC reply to [" + pMethod.getName() + "] id [" + pId + "]");
                }
                Type returnType = pMethod.getGenericReturnType();
                if (returnType == void.class) {
                    return null;
                }
                JsonElement result = replyObj.get("result");
                boolean noResult = result == null || result.isJsonNull();
                if (noResult && pMethod.getReturnType().isPrimitive()) {
                    throw new LimelightException(LimelightError.JSON_RPC,
                            "Reply to [" + pMethod.getName() + "] id [" + pId + "] has no result");
                }
                return noResult ? null : mHandlerGson.fromJson(result, returnType);
            } catch (JsonParseException ex) {
                throw new LimelightException(LimelightError.JSON_RPC,
                        "Invalid reply to [" + pMethod.getName() + "] id [" + pId + "]", ex);
            }
        }

        private String errorMessage(Method pMethod, JsonElement pError) {
            // A JSON-RPC 2.0 error is an object with "code" and "message"; anything else is shown
            // as sent.
            String message = pError.toString();
            if (pError.isJsonObject()) {
                JsonElement text = pError.getAsJsonObject().get("message");
                if (text != null && !text.isJsonNull()) {
                    message = text.isJsonPrimitive() ? text.getAsString() : text.toString();
                }
            }
            return message;
        }

        private Object invokeObjectMethod(Object pProxy, Method pMethod, Object[] pArgs) {
            switch (pMethod.getName()) {
                case "equals":
                    return pProxy == pArgs[0];
                case "hashCode":
                    return System.identityHashCode(pProxy);
                case "toString":
                    return "JSON-RPC proxy [" + mInterface.getName() + "] via " + mTransport;
                default:
                    throw new UnsupportedOperationException(pMethod.toString());
            }
        }
    }
}
