/*
 * Declares the storage service's remote calls as a Java interface. ApiFactory.createApi passes
 * Api.class to JsonRpcInvoker.get with an HTTP transport, and calls go out through that invoker.
 * Replies are decoded by the Gson deserializers ApiFactory registers. Some of those decoders read
 * per-thread state from ApiParsingContext: a base path prefixed to listed names, a fallback
 * directory flag and a fallback multipart ID. Every method except login takes an auth token as its
 * first argument.
 */
package solrafen.clouds.limelight.client.impl;

import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.impl.model.CompleteMultipartResponse;
import solrafen.clouds.limelight.client.impl.model.CreateMultipartResponse;
import solrafen.clouds.limelight.client.impl.model.ListMultipartPieceResponse;
import solrafen.clouds.limelight.client.impl.model.ListMultipartResponse;
import solrafen.clouds.limelight.client.model.FileListResponse;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.client.model.LoginResponse;
import solrafen.clouds.limelight.client.model.MultipartStatus;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * Method mapping for JSON RPC API.
 */

interface Api {

    /**
     * LoginResponseDeserializer decodes the reply from a two-element array: a token, then an
     * object with gid and uid. A JSON-null token gives a null LoginResponse.
     */
    public LoginResponse login(String pUserName, String pPassword)
            throws LimelightException;

    public int logout(String pAuthToken) throws LimelightException;

    /**
     * Returns the plain decoded map, because no custom deserializer is registered for HashMap.
     */
    public HashMap<String, Object> noop(String pAuthToken, String pType);

    public int makeDir(String pAuthToken, String pPath)
            throws LimelightException;

    public int makeDir2(String pAuthToken, String pPath)
            throws LimelightException;

    public int deleteDir(String pAuthToken, String pPath)
            throws LimelightException;

    public int deleteFile(String pAuthToken, String pPath)
            throws LimelightException;

    public int deleteObject(String authToken, String path)
            throws LimelightException;

    public int rename(String pAuthToken, String pOldPath, String pNewPath)
            throws LimelightException;

    /**
     * The FileListResponse has a cookie, which is zero when the reply has none. Entry names are
     * joined to the base path set in ApiParsingContext on the calling thread, if one is set.
     */
    public FileListResponse listDir(String pAuthToken,
                                    String pPath,
                                    int pCount,
                                    BigInteger pCookie,
                                    boolean pIncludeFileStat)
            throws LimelightException;

    public FileListResponse listFile(String pAuthToken,
                                     String pPath,
                                     int pCount,
                                     BigInteger pCookie,
                                     boolean pIncludeFileStat)
            throws LimelightException;

    /**
     * If the reply has no type, the directory flag comes from ApiParsingContext.isDir() on this
     * thread. Missing numbers become -1 and missing times Long.MIN_VALUE. Present times are
     * converted from seconds to milliseconds.
     */
    public FileStats stat(String pAuthToken, String pPath)
            throws LimelightException;

    public int setMTime(String pAuthToken, String pPath, long pSeconds)
            throws LimelightException;

    public int copyFile(String pAuthToken, String pSourcePath, String pDestinationPath)
            throws LimelightException;

    public CreateMultipartResponse createMultipart(
            String pAuthToken,
            String pPath,
            String pContentType,
            long pMtime);

    public CompleteMultipartResponse completeMultipart(String pAuthToken,
                                                       String pMpid);

    public int abortMultipart(String pAuthToken, String pMpid)
            throws LimelightException;

    /**
     * When the reply omits mpid, the decoder takes whatever ApiParsingContext.setMpid last stored
     * on the calling thread.
     */
    public MultipartStatus getMultipartStatus(String pAuthToken, String pMpid);

    public ListMultipartResponse listMultipart(String pAuthToken,
                                               int pOffset,
                                               int pCount);

    public ListMultipartPieceResponse listMultipartPiece(String pAuthToken,
                                                         String pMpid,
                                                         int pOffset,
                                                         int pCount);
}
