/*
 * Holds the Limelight storage settings read from properties and owns an HttpClientConfig and a
 * TransferConfig built from the same Properties. initFrom reads each setting with a fixed default.
 * doUpdateFrom re-reads the settings using the current values as defaults, so keys missing from an
 * update leave those values unchanged. doToProperties writes the settings back out. clone,
 * doUpdatedFrom and toProperties each also pass through to the two component configs, so their
 * state follows this object. buildClientConfig turns the API URI, the egress URI and the list page
 * size into a LimelightClientConfig for the client.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.LimelightClientConfig;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Configuration of the Limelight storage service, including the HTTP client and transfer component configurations.
 */
public class LimelightServiceConfig extends BaseConfig implements LimelightConstants, StorageConfig
{
  /**
   * Of these seven keys, the first six share the limelightsession prefix, while the symlink key
   * uses the broader session prefix.
   */
  public static final String PROP_LIST_CHUNK_SIZE = "solrafen.limelightsession.list.chunk-size";
  public static final String PROP_JOB_MAX_RETRY_COUNT = "solrafen.limelightsession.job.max-retry-count";
  public static final String PROP_BROWSE_MAX_THREAD_COUNT = "solrafen.limelightsession.browse.max-thread";
  public static final String PROP_BROWSE_PARTIAL_EXT = "solrafen.limelightsession.browse.partial.ext";
  public static final String PROP_MAX_PARTIAL_FILE_SIZE = "solrafen.limelightsession.max-partial-file-size";
  public static final String PROP_MULTIPART_UPLOAD_SUPPORT = "solrafen.limelightsession.support.multipart-upload";
  public static final String PROP_MULTIPART_COMPLETION_MAXWAIT = "solrafen.limelightsession.multipart-completion.max-wait";
  public static final String PROP_SYMLINK_SUPPORT = "solrafen.session.support.symlink";

  /**
   * These component configs are built from the constructor's Properties. clone replaces them with
   * the result of their own clone(), so a clone and its source do not hold the same component
   * objects.
   */
  private HttpClientConfig mHttpConfig;
  private TransferConfig mTransferConfig;
  /**
   * The egress URI has no default. It stays null unless the egress property is set or setEgressUri
   * is called, and doToProperties then leaves it out.
   */
  private String mEgressUri;
  private String mApiUri;
  private int mListPageSize;
  private int mMaxJobsRetryCount;
  private int mMaxBrowseThreadCount;
  private String mPartialExtension;
  private int mMaxPartialFileSize;
  private boolean mMultipartUploadEnabled;
  private long mMultipartCompletionMaxWait;
  private boolean mSymlinkSupport;

  public LimelightServiceConfig(Properties pProps)
  {
    super(pProps);

    // instantiate the component properties
    mHttpConfig = new HttpClientConfig(pProps);
    mTransferConfig = new TransferConfig(pProps);
  }

  @Override
  protected void initFrom(ConfigProps pProps)
  {
    super.initFrom(pProps);

    // Unlike the API URI, which falls back to LIMELIGHT_DEFAULT_API_URI, a missing egress key
    // leaves mEgressUri null.
    mEgressUri = pProps.getStringProperty(LIMELIGHT_EGRESS_URI_PROP, null);
    mApiUri = pProps.getStringProperty(LIMELIGHT_API_URI_PROP, LIMELIGHT_DEFAULT_API_URI);
    // The default is LimelightClientConfig.MAX_PAGE_SIZE (10000). A larger value makes
    // buildClientConfig throw IllegalArgumentException, and zero or less leaves the client at its
    // own default of 1000.
    mListPageSize = pProps.getIntProperty(PROP_LIST_CHUNK_SIZE, LimelightClientConfig.MAX_PAGE_SIZE);
    // The retry count and the browse thread count both default to 15. Neither is range-checked
    // here, so zero or negative values are kept as given.
    mMaxJobsRetryCount = pProps.getIntProperty(PROP_JOB_MAX_RETRY_COUNT, 15);
    mMaxBrowseThreadCount = pProps.getIntProperty(PROP_BROWSE_MAX_THREAD_COUNT, 15);
    mPartialExtension = pProps.getStringProperty(PROP_BROWSE_PARTIAL_EXT, ".partial");
    mMaxPartialFileSize = pProps.getIntProperty(PROP_MAX_PARTIAL_FILE_SIZE, 13000);
    mMultipartUploadEnabled = pProps.getBoolProperty(PROP_MULTIPART_UPLOAD_SUPPORT, true);
    mMultipartCompletionMaxWait = pProps.getLongProperty(PROP_MULTIPART_COMPLETION_MAXWAIT, 1800000L);
    mSymlinkSupport = pProps.getBoolProperty(PROP_SYMLINK_SUPPORT, false);
  }

  @Override
  protected void doUpdateFrom(ConfigProps pProps)
  {
    super.doUpdateFrom(pProps);

    // Each value falls back to its current getter, so a key missing from the update keeps the
    // value set by initFrom or by a setter. For example, an update that holds only the chunk-size
    // key changes mListPageSize and nothing else.
    mEgressUri = pProps.getStringProperty(LIMELIGHT_EGRESS_URI_PROP, getEgressUri());
    mApiUri = pProps.getStringProperty(LIMELIGHT_API_URI_PROP, getApiUri());
    // The page size is not range-checked here either. A value above 10000 is stored, and the
    // failure only appears when buildClientConfig is called.
    mListPageSize = pProps.getIntProperty(PROP_LIST_CHUNK_SIZE, getListPageSize());
    mMaxJobsRetryCount = pProps.getIntProperty(PROP_JOB_MAX_RETRY_COUNT, getMaxJobsRetryCount());
    mMaxBrowseThreadCount = pProps.getIntProperty(PROP_BROWSE_MAX_THREAD_COUNT, getMaxBrowseThreadCount());
    mPartialExtension = pProps.getStringProperty(PROP_BROWSE_PARTIAL_EXT, getPartialExtension());
    mMaxPartialFileSize = pProps.getIntProperty(PROP_MAX_PARTIAL_FILE_SIZE, getMaxPartialFileSize());
    mMultipartUploadEnabled = pProps.getBoolProperty(PROP_MULTIPART_UPLOAD_SUPPORT, isMultipartUploadEnabled());
    mMultipartCompletionMaxWait = pProps.getLongProperty(PROP_MULTIPART_COMPLETION_MAXWAIT, getMultipartCompletionMaxWait());
    mSymlinkSupport = pProps.getBoolProperty(PROP_SYMLINK_SUPPORT, isSymlinkSupport());
  }

  @Override
  protected void doToProperties(Properties pProps)
  {
    super.doToProperties(pProps);

    // Null strings are skipped because Properties, as a Hashtable, throws NullPointerException on
    // a null value. The primitive settings are always written.
    if (getEgressUri() != null)
      pProps.setProperty(LIMELIGHT_EGRESS_URI_PROP, String.valueOf(getEgressUri()));
    if (getApiUri() != null)
      pProps.setProperty(LIMELIGHT_API_URI_PROP, String.valueOf(getApiUri()));
    pProps.setProperty(PROP_LIST_CHUNK_SIZE, String.valueOf(getListPageSize()));
    pProps.setProperty(PROP_JOB_MAX_RETRY_COUNT, String.valueOf(getMaxJobsRetryCount()));
    pProps.setProperty(PROP_BROWSE_MAX_THREAD_COUNT, String.valueOf(getMaxBrowseThreadCount()));
    if (getPartialExtension() != null)
      pProps.setProperty(PROP_BROWSE_PARTIAL_EXT, String.valueOf(getPartialExtension()));
    pProps.setProperty(PROP_MAX_PARTIAL_FILE_SIZE, String.valueOf(getMaxPartialFileSize()));
    pProps.setProperty(PROP_MULTIPART_UPLOAD_SUPPORT, String.valueOf(isMultipartUploadEnabled()));
    pProps.setProperty(PROP_MULTIPART_COMPLETION_MAXWAIT, String.valueOf(getMultipartCompletionMaxWait()));
    pProps.setProperty(PROP_SYMLINK_SUPPORT, String.valueOf(isSymlinkSupport()));
  }

  public String getEgressUri()
  {
    return mEgressUri;
  }

  public String getApiUri()
  {
    return mApiUri;
  }

  public int getListPageSize()
  {
    return mListPageSize;
  }

  public int getMaxJobsRetryCount()
  {
    return mMaxJobsRetryCount;
  }

  public int getMaxBrowseThreadCount()
  {
    return mMaxBrowseThreadCount;
  }

  public String getPartialExtension()
  {
    return mPartialExtension;
  }

  public int getMaxPartialFileSize()
  {
    return mMaxPartialFileSize;
  }

  public boolean isMultipartUploadEnabled()
  {
    return mMultipartUploadEnabled;
  }

  public long getMultipartCompletionMaxWait()
  {
    return mMultipartCompletionMaxWait;
  }

  public boolean isSymlinkSupport()
  {
    return mSymlinkSupport;
  }

  @Override
  public LimelightServiceConfig clone()
  {
    // Both component fields are reassigned to their own clones, so updating the clone's HTTP or
    // transfer config does not reach this config's.
    LimelightServiceConfig result = (LimelightServiceConfig) super.clone();

    // need to clone component properties too
    result.mHttpConfig = mHttpConfig.clone();
    result.mTransferConfig = mTransferConfig.clone();

    return result;
  }

  /**
   * Keeps the component configs in step with a properties update by passing the same ConfigProps
   * to each of them. The Limelight fields themselves are updated in doUpdateFrom.
   */
  protected void doUpdatedFrom(ConfigProps pProps)
  {
    // update the component configurations
    mHttpConfig.updateFrom(pProps);
    mTransferConfig.updateFrom(pProps);
  }

  /**
   * Generate properties, merging properties from internal config properties
   */
  @Override
  public Properties toProperties()
  {
    // The base output comes first, then the HTTP and transfer properties are added into that same
    // object, so a single Properties holds all three sets.
    Properties result = super.toProperties();

    addAllProperties(mHttpConfig.toProperties(), result);
    addAllProperties(mTransferConfig.toProperties(), result);

    return result;
  }

  public HttpClientConfig getHttpConfig()
  {
    return mHttpConfig;
  }

  public TransferConfig getTransferConfig()
  {
    return mTransferConfig;
  }

  /**
   * Set the egress URI for this service configuration.
   */
  public void setEgressUri(String pEgressUri)
  {
    mEgressUri = pEgressUri;
  }

  public void setApiUri(String pApiUri)
  {
    mApiUri = pApiUri;
  }

  /**
   * Build the client configuration from this service configuration.
   */
  LimelightClientConfig buildClientConfig() throws URISyntaxException
  {
    // Each call builds a new LimelightClientConfig from the current URIs and page size; for
    // example, a page size of 500 becomes a client page size of 500. The page size is the only
    // builder option set, so the download not-found retry count stays at its client default of 5.
    // URISyntaxException comes from parsing either URI once a trailing separator has been added.
    return LimelightClientConfig
      .builder(mApiUri, mEgressUri)
      .withPageSize(getListPageSize())
      .build();
  }

  /**
   * Setters exist only for the two URIs, the browse thread count and the retry count. The other
   * settings change only through properties.
   */
  public void setMaxBrowseThreadCount(int pMaxThreads)
  {
    mMaxBrowseThreadCount = pMaxThreads;
  }

  public void setMaxJobsRetryCount(int pMaxJobsRetryCount)
  {
    mMaxJobsRetryCount = pMaxJobsRetryCount;
  }
}
