package solrafen.clouds.limelight.client;

import solrafen.clouds.limelight.client.model.FileListResponse;
import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.client.model.MultipartPartStatus;
import solrafen.clouds.limelight.client.model.MultipartStatus;
import solrafen.clouds.limelight.client.model.MultipartUpload;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Every failing call throws LimelightException, whose getError() carries the LimelightError
 * category. Page sizes for listDir and listFile must lie within
 * 1..LimelightClientConfig.MAX_PAGE_SIZE (10000). LimelightClientConfig.getPageSize() always stays
 * in that range, because withPageSize rejects larger values and ignores non-positive ones.
 * getObjectRange takes an offset and a length: offset 0 and length 100 ask for bytes 0 to 99.
 * Multipart calls made after createMultipart take the MultipartUpload it returned.
 */
public interface LimelightClient
{
  public void login() throws LimelightException;

  /**
   * logout declares no checked exception, so a failure while logging out cannot reach the caller
   * as a LimelightException.
   */
  public void logout();

  public void ping() throws LimelightException;

  /**
   * Purge an object store path (including content).
   */
  public void purge(String pPath)
    throws LimelightException;

  /**
   * Create a directory.
   */
  public void mkdir(String pPath)
    throws LimelightException;

  /**
   * Create a directory and its missing parent directories.
   * <br>If the path is complete (all dirs exist), this is a no-op.
   */
  public void mkdirs(String pPath)
    throws LimelightException;

  /**
   * Delete a directory.
   * The directory must exist and be empty, e.g. "/egress/content/a/b",
   * otherwise {@code DIRECTORY_NOT_EMPTY} or {@code PATH_NOT_FOUND}.
   */
  public void deleteDir(String pPath)
    throws LimelightException;

  /**
   * Delete a single file or symlink.
   */
  public void deleteFile(String pPath)
    throws LimelightException;

  /**
   * Delete an object.
   * Behaves just like {@code deleteFile}, except that it throws
   * {@code PATH_NOT_FOUND} if the target is not a file.
   */
  public void deleteObject(String pPath)
    throws LimelightException;

  /**
   * Rename a file, symlink or directory.
   */
  public void rename(String pPath, String pNewPath)
    throws LimelightException;

  /**
   * Returns the contents of a sub-directory of object store. The result does not include the parent
   * directory.
   *
   * @param pPath     Object store path
   * @param pPageSize page size of list result, must be {@code >= 1 && <= MAX_PAGE_SIZE},
   *                  otherwise will throw {@code INVALID_PAGESIZE}.
   * @param pPageInfo pagination info from a previous response, {@code null} for first page
   * @param pStat     {@code true} to include the stats of each entry
   * @return list of children directories and files belonging to the object store directory at path pPath
   */
  public FileListResponse listDir(String pPath, int pPageSize, BigInteger pPageInfo, boolean pStat)
    throws LimelightException;

  /**
   * Returns the contents of a sub-directory of object store. The result does not include the parent
   * directory.
   *
   * @param pPath     Object store path
   * @param pPageSize page size of list result, must be {@code >= 1 && <= MAX_PAGE_SIZE}
   * @param pPageInfo pagination info from a previous response, {@code null} for first page
   * @param pStat     {@code true} to include the stats of each entry
   * @return list of children files belonging to the object store directory at path pPath
   */
  public FileListResponse listFile(String pPath, int pPageSize, BigInteger pPageInfo, boolean pStat)
    throws LimelightException;

  /**
   * List files of a directory.
   */
  public ArrayList<FileObject> list(String pPath, boolean pStat)
    throws LimelightException;

  /**
   * List files and nested directories for the specified path.
   */
  public ArrayList<FileObject> listNested(String pPath, boolean pStat)
    throws LimelightException;

  /**
   * Copy a file. A directory cannot be copied.
   */
  public void copyFile(String pSrcPath, String pDestPath)
    throws LimelightException;

  /**
   * pMTime is a primitive long, so a time must always be given. By contrast, the boxed Long pMtime
   * of storeRawObject lets a caller pass null.
   */
  public void setMTime(String pPath, long pMTime)
    throws LimelightException;

  public FileStats stat(String pPath)
    throws LimelightException;

  /**
   * Upload an object using the file upload API.
   * Singular put of data to create an object store path using post/file.
   */
  public String storeObject(String pPath, HttpEntity pEntity, String pContentType)
    throws LimelightException;

  /**
   * Upload an object using the file upload API.
   * Singular put of data to create an object store path using post/file.
   */
  public String storeObject(String pPath, byte[] pData, String pContentType)
    throws LimelightException;

  /**
   * Upload an object using the raw upload API, a single part put of data to create an
   * object store path using post/raw.
   *
   * @param pPath        - the path of the object to upload
   * @param pEntity      - the content or data
   * @param pContentType - the mime type of the content
   * @param pMtime       - the modified time that is set of the content or data
   */
  public String storeRawObject(String pPath, HttpEntity pEntity, String pContentType, Long pMtime)
    throws LimelightException;

  /**
   * Upload an object using the raw upload API, a single part put of data to create an
   * object store path using post/raw.
   *
   * @param pPath        - the path of the object to upload
   * @param pData        - the content or data
   * @param pContentType - the mime type of the content
   * @param pMtime       - the modified time that is set of the content or data
   */
  public String storeRawObject(String pPath, byte[] pData, String pContentType, Long pMtime)
    throws LimelightException;

  /**
   * Returns the contents of an object.
   */
  public HttpEntity getObject(String pPath)
    throws LimelightException;

  /**
   * Returns a range slice of an object, pLength bytes beginning with the pOffset byte
   */
  public HttpEntity getObjectRange(String pPath, long pOffset, long pLength)
    throws LimelightException;

  /**
   * Returns a range slice of an object, beginning with the pOffset byte and, if pLength is
   * specified, pLength bytes long
   */
  public HttpEntity getObjectRange(String pPath, Long pOffset, Long pLength)
    throws LimelightException;

  // ----- multipart API ----- ----- ----- ----- ----- ----- ----- ----- ----- -----

  /**
   * Create a multipart upload
   */
  public MultipartUpload createMultipart(String pPath, long pMtime)
    throws LimelightException;

  /**
   * Complete a multipart upload
   */
  public void completeMultipart(MultipartUpload pMpu)
    throws LimelightException;

  /**
   * Abort a multipart upload
   */
  public void abortMultipart(MultipartUpload pMpu)
    throws LimelightException;

  /**
   * Get Multipart Status
   */
  public MultipartStatus getMultipartStatus(MultipartUpload pMpu)
    throws LimelightException;

  /**
   * List the multipart uploads
   */
  public ArrayList<MultipartStatus> listMultipartUploads()
    throws LimelightException;

  /**
   * List the parts of a multipart upload
   */
  public ArrayList<MultipartPartStatus> listMultipartParts(MultipartUpload pMpu)
    throws LimelightException;

  /**
   * Upload a part that is part of a multipart upload session
   *
   * @param pMpu     information about the multipart upload
   * @param pEntity  the data to upload
   * @param pPartNum the part number of the data
   */
  public String storePart(MultipartUpload pMpu, HttpEntity pEntity, int pPartNum)
    throws LimelightException;

  /**
   * Upload a part that is part of a multipart upload session
   *
   * @param pMpu     information about the multipart upload
   * @param pData    the data to upload
   * @param pPartNum the part number of the data
   */
  public String storePart(MultipartUpload pMpu, byte[] pData, int pPartNum)
    throws LimelightException;

  public void createParentDir(String pPath)
    throws LimelightException;

}
