package solrafen.clouds.limelight.client.jsonrpc;

import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.LimelightException.HttpResponseException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends JSON-RPC requests as HTTP POSTs to one URI and returns the reply bodies.
 */
public class HttpClientJsonRpcClientTransport {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientJsonRpcClientTransport.class);

    private final HttpClient mHttpClient;
    private final URI mUri;

    /**
     * Constructor.
     * @param pHttpClient HTTP client that sends the requests.
     * @param pUri URI of the JSON-RPC endpoint.
     */
    public HttpClientJsonRpcClientTransport(HttpClient pHttpClient, URI pUri) {
        mHttpClient = pHttpClient;
        mUri = pUri;
    }

    /**
     * Post a request and read the reply.
     * @param pRequest Request text (JSON).
     * @return Reply body, empty when the reply has no body.
     * @throws LimelightException HTTP_TRANSPORT_ERROR on a status other than 200 or an I/O failure.
     */
    public String call(String pRequest) throws LimelightException {
        HttpPost post = new HttpPost(mUri);
        post.setEntity(new StringEntity(pRequest, ContentType.APPLICATION_JSON));
        try {
            HttpResponse response = mHttpClient.execute(post);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // Reading the body to its end hands the connection back to the pool.
                EntityUtils.consume(entity);
                throw new HttpResponseException(LimelightError.HTTP_TRANSPORT_ERROR,
                        "JSON-RPC request to [" + mUri + "] failed: " + response.getStatusLine(), status);
            }
            String reply = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (LOG.isDebugEnabled()) {
                LOG.debug("JSON-RPC reply from [" + mUri + "] length [" + reply.length() + "]");
            }
            return reply;
        } catch (IOException ex) {
            // The connection may be in any state, so it is dropped rather than reused.
            post.abort();
            throw new LimelightException(LimelightError.HTTP_TRANSPORT_ERROR,
                    "JSON-RPC request to [" + mUri + "] failed", ex);
        }
    }

    @Override
    public String toString() {
        return "HTTP JSON-RPC transport [" + mUri + "]";
    }
}
