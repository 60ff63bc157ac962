package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.BaseConfig;

import java.util.Properties;

/**
 * Configuration of the HTTP clients created by {@link HttpClientFactory}.
 */
public class HttpClientConfig extends BaseConfig {

    /**
     * User-Agent header value; null leaves HttpClient's default.
     */
    private String mUserAgent;

    public HttpClientConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    public HttpClientConfig clone() {
        return (HttpClientConfig) super.clone();
    }

    public void setUserAgent(String pUserAgent) {
        mUserAgent = pUserAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }
}
