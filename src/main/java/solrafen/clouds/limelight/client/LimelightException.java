/*
 * Defines the checked exception for Limelight client failures, which carries a LimelightError
 * category. Its subclasses cover server errors, API function failures with a return code, and HTTP
 * responses with a status. Each getMessage layer adds its own details after the one above it, and
 * toString lists the whole cause chain.
 */
package solrafen.clouds.limelight.client;

public class LimelightException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final LimelightError mError;

  public LimelightException(LimelightError pError, String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
    mError = pError;
  }

  public LimelightException(LimelightError pError, String pMessage)
  {
    super(pMessage);
    mError = pError;
  }

  public LimelightError getError()
  {
    return mError;
  }

  @Override
  public String getMessage()
  {
    // Every message ends with the error category, and subclasses append their details after it.
    // For example, an ApiError with category X gives "msg error [X]: API function [f] return code
    // [3]".
    return super.getMessage() + " error [" + mError + "]";
  }

  @Override
  public String toString()
  {
    Throwable cause = getCause();

    if (cause == null)
      return super.toString();

    StringBuilder sb = new StringBuilder(super.toString());

    // Walks the cause chain to its end and appends each cause's toString, so a two-level chain
    // produces "this, caused by A, caused by B".
    while (cause != null)
    {
      sb.append(", caused by ");
      sb.append(cause);

      cause = cause.getCause();
    }

    return sb.toString();
  }

  /**
   * Adds no fields of its own, so only its type tells it apart from a plain LimelightException.
   */
  public static class ServerError extends LimelightException
  {
    public ServerError(LimelightError pError, String pMessage)
    {
      super(pError, pMessage);
    }
  }

  public static class ApiError extends LimelightException
  {
    private static final long serialVersionUID = 1L;

    private final String mFunctionName;
    private final int mReturnCode;

    public ApiError(String pMsg, String pFunctionName, int pReturnCode, LimelightError pError)
    {
      super(pError, pMsg);
      this.mFunctionName = pFunctionName;
      this.mReturnCode = pReturnCode;
    }

    @Override
    public String getMessage()
    {
      return super.getMessage() + ": API" + " function [" + mFunctionName + "] return code [" + mReturnCode + "]";
    }

    public String getFunctionName()
    {
      return mFunctionName;
    }

    public int getReturnCode()
    {
      return mReturnCode;
    }
  }

  public static class HttpResponseException extends LimelightException
  {
    private static final long serialVersionUID = 1L;

    private final int mHttpStatus;

    public HttpResponseException(LimelightError pError, String pMsg, int pHttpStatus)
    {
      super(pError, pMsg);
      this.mHttpStatus = pHttpStatus;
    }

    @Override
    public String getMessage()
    {
      // Places the HTTP status after the category, as in "msg error [X] HTTP status [404]".
      return super.getMessage() + " HTTP status [" + mHttpStatus + "]";
    }

    public int getHttpStatus()
    {
      return mHttpStatus;
    }
  }
}
