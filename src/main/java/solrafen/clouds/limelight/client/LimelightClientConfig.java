/*
 * Holds the endpoint URIs and paging settings that a Limelight client uses, and is created only
 * through Builder. The private constructor adds a trailing separator to the API base and resolves
 * the JSON-RPC, file, raw and multipart upload endpoints against it, then parses the egress base
 * the same way. builder(String, String) starts from a new instance, while
 * builder(LimelightClientConfig) starts from a clone, and each with-method writes into that
 * instance.
 */
package solrafen.clouds.limelight.client;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Configuration of the Limelight client.
 */
public class LimelightClientConfig implements Cloneable
{
  private final URI mApiUri;
  private final URI mFileUploadUri;
  private final URI mRawUploadUri;
  private final URI mMultipartUploadUri;
  private final URI mEgressUri;

  // ----- ----- ----- ----- ----- ----- ----- ----- ----- -----

  public static final int MAX_PAGE_SIZE = 10000;

  // ----- ----- ----- ----- ----- ----- ----- ----- ----- -----

  private int mPageSize;
  private int mDownloadNotFoundRetryCount;

  //--------------------------------------------------------------------------

  private LimelightClientConfig(String pApiBaseUri, String pEgressBaseUri)
    throws URISyntaxException
  {
    // Before any builder call, the defaults are 1000 entries per page and 5 not-found retries.
    mPageSize = 1000;
    mDownloadNotFoundRetryCount = 5;

    // The trailing separator matters for resolve. For a base ending in /api, resolving jsonrpc
    // without the separator replaces api and gives /jsonrpc, while with /api/ it gives
    // /api/jsonrpc.
    URI apiBaseUri = new URI(LimelightPaths.addEndSep(pApiBaseUri));
    mApiUri = apiBaseUri.resolve("jsonrpc");
    mFileUploadUri = apiBaseUri.resolve("post/file");
    mRawUploadUri = apiBaseUri.resolve("post/raw");
    mMultipartUploadUri = apiBaseUri.resolve("multipart/piece");
    mEgressUri = new URI(LimelightPaths.addEndSep(pEgressBaseUri));
  }

  //--------------------------------------------------------------------------

  public URI getApiUri()
  {
    return mApiUri;
  }

  public URI getFileUploadUri()
  {
    return mFileUploadUri;
  }

  public URI getRawUploadUri()
  {
    return mRawUploadUri;
  }

  public URI getMultipartUploadUri()
  {
    return mMultipartUploadUri;
  }

  public URI getEgressUri()
  {
    return mEgressUri;
  }

  public int getPageSize()
  {
    return mPageSize;
  }

  public int getDownloadNotFoundRetryCount()
  {
    return mDownloadNotFoundRetryCount;
  }

  //--------------------------------------------------------------------------

  private LimelightClientConfig getClone()
  {
    // The class implements Cloneable, so clone() does not throw here. The copy is shallow, which
    // is enough because URI is immutable and the other fields are ints.
    try
    {
      return (LimelightClientConfig) clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException("Should not occur!", e);
    }
  }

  //--------------------------------------------------------------------------

  static public class Builder
  {
    private final LimelightClientConfig mConfig;

    private Builder(LimelightClientConfig pConfig)
    {
      mConfig = pConfig;
    }

    public Builder withPageSize(int pPageSize)
    {
      // For example, 0 or -5 keep the previous page size, 10000 is stored, and 10001 throws before
      // anything is changed.
      if (pPageSize > 0)
      {
        if (pPageSize > MAX_PAGE_SIZE)
          throw new IllegalArgumentException("Page size [" + pPageSize +
            "] is greater than " + MAX_PAGE_SIZE);

        mConfig.mPageSize = pPageSize;
      }

      return this;
    }

    public Builder withDownloadNotFoundRetryCount(int pRetryCount)
    {
      // There is no range check, so any retry count, including zero or a negative value, is stored
      // as given.
      mConfig.mDownloadNotFoundRetryCount = pRetryCount;

      return this;
    }

    public LimelightClientConfig build()
    {
      // Returns the instance being built, not a copy of it.
      return mConfig;
    }
  }

  //--------------------------------------------------------------------------

  static public Builder builder(String pApiBaseUri, String pEgressBaseUri)
    throws URISyntaxException
  {
    return new Builder(new LimelightClientConfig(pApiBaseUri, pEgressBaseUri));
  }

  /**
   * Starts from a copy of pClientConfig, so with-calls on the new builder leave the given config
   * unchanged.
   */
  static public Builder builder(LimelightClientConfig pClientConfig)
  {
    return new Builder(pClientConfig.getClone());
  }
}
