package solrafen.frameworks.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates pooled, thread-safe HTTP clients from an {@link HttpClientConfig}.
 */
public class HttpClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Connections per route; parts of a multipart upload go to the same host in parallel.
     */
    static final int MAX_CONNECTIONS_PER_ROUTE = 50;
    static final int MAX_CONNECTIONS_TOTAL = 100;

    private final HttpClientConfig mConfig;

    public HttpClientFactory(HttpClientConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * Create an HTTP client with its own connection pool. Shut the pool down with
     * {@code getConnectionManager().shutdown()} or by closing the client.
     * @param pProxy Proxy to send all requests through, or null for direct connections.
     * @param pCredentialsProvider Credentials for servers and proxy, or null for none.
     * @return HTTP client.
     */
    public HttpClient createHttpClient(HttpHost pProxy, CredentialsProvider pCredentialsProvider) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(MAX_CONNECTIONS_TOTAL);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setUserAgent(mConfig.getUserAgent());
        if (pProxy != null) {
            builder.setProxy(pProxy);
        }
        if (pCredentialsProvider != null) {
            builder.setDefaultCredentialsProvider(pCredentialsProvider);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating HTTP client, user agent [" + mConfig.getUserAgent() + "] proxy [" + pProxy + "]");
        }
        return builder.build();
    }
}
