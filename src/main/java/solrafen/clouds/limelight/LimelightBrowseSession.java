/*
 * Carries out browse operations over a LimelightClient: stat, listing, copy, move, mkdir, remove,
 * ranged read and create. Client FileStats and FileObject results become RemoteFile and RemoteLs
 * values through LimelightModelMapper. Most operations catch LimelightException and route it
 * through toBrowseException, which maps the client error code to a BrowseErrCode. remoteStat,
 * remoteLs and remoteRm also stat the parent after PATH_NOT_FOUND, so a missing parent is reported
 * apart from a missing entry. remoteStat reads the head of a partial upload to report its
 * contiguous length rather than the stored size, and copy or move create a missing destination
 * parent and retry.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.LimelightClient;
import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.LimelightPaths;
import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.model.MultipartState;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimelightBrowseSession extends AbstractBrowseSession {

	private final static Logger LOG = LoggerFactory.getLogger(LimelightBrowseSession.class);

	/**
	 * Required; the constructor rejects null, so every operation can call it without a check.
	 */
	private final LimelightClient mLimelightClient;
	/**
	 * Not null-checked; isSymlinkSupported, and through it remoteInfo, read it.
	 */
	private final LimelightServiceConfig mConfig;

	public LimelightBrowseSession(LimelightClient limelightClient, LimelightServiceConfig config) {
		super();
		if (limelightClient == null) {
			throw new IllegalArgumentException("Null limelight client not allowed");
		}
		mConfig = config;
		mLimelightClient = limelightClient;
	}

	/**
	 * Used where no client exception exists, such as the validation failures in copyOrMove, so the
	 * caller picks the error code directly.
	 */
	private BrowseException toBrowseException(String operation,
	                                          BrowseErrCode browseErrCode,
	                                          String msg) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Handling error for operation [" + operation + "]: " + msg);
		}
		return new BrowseException(browseErrCode, getErrorMessage(operation, msg));
	}

	/**
	 * Maps each LimelightError to a BrowseErrCode, keeping the original exception as the cause;
	 * note that MALFORMED_PATH becomes IO_ERROR and any unlisted error becomes
	 * SESSION_OPERATION_ERROR. Exceptions that are not LimelightException go to the superclass
	 * conversion.
	 */
	@Override
	protected BrowseException toBrowseException(String operation, Exception exception) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Handling exception for operation [" + operation + "]: " + exception, exception);
		}
		if (exception instanceof LimelightException) {
			LimelightException ex = (LimelightException) exception;
			String msg = getErrorMessage(operation, ex);
			switch (ex.getError()) {
				case PATH_NOT_FOUND:
					return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, msg,
							ex);
				case CANNOT_LOGIN:
					return new BrowseException(BrowseErrCode.SESSION_INITIATION_ERROR,
							msg,
							ex);
				case NOT_LOGGED_IN:
					return new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE,
							msg,
							ex);
				case MALFORMED_PATH:
					return new BrowseException(BrowseErrCode.IO_ERROR,
							msg,
							ex);
				case PATH_ALREADY_EXISTS:
					return new BrowseException(BrowseErrCode.PATH_ALREADY_EXISTS,
							msg,
							ex);
				case DIRECTORY_NOT_EMPTY:
					return new BrowseException(BrowseErrCode.DIRECTORY_NOT_EMPTY,
							msg,
							ex);
				case PARENT_PATH_NOT_FOUND:
					return new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
							msg,
							ex);
				default:
					return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR,
							msg,
							ex);
			}
		} else {
			return super.toBrowseException(operation, exception);
		}
	}

	/**
	 * Gives messages of the form "Exception in [remoteLs]: " followed by the exception message.
	 */
	private String getErrorMessage(String operation, Exception exception) {
		return "Exception in [" + operation + "]: " + exception.getMessage();
	}

	private String getErrorMessage(String operation, String msg) {
		return "Exception in [" + operation + "]: " + msg;
	}

	/**
	 * Move and copy share one implementation; the flag selects rename or copyFile and the
	 * operation name used in errors.
	 */
	public void remoteMv(URI src[], URI dst) throws BrowseException {
		copyOrMove(src, dst, true);
	}

	public void remoteCp(URI[] src, URI dst) throws BrowseException {
		copyOrMove(src, dst, false);
	}

	/**
	 * A null source array is a no-op. The destination is stat'd once before the loop and rejected
	 * if it is an existing file.
	 */
	private void copyOrMove(URI[] src, URI dst, boolean isMove) throws BrowseException {
		if (src == null) {
			return;
		}
		final String operation = isMove ? "remoteMv" : "remoteCp";
		String destPath = dst.getPath();
		// Null here means the destination does not exist, because stats turns PATH_NOT_FOUND into
		// null.
		FileStats dstStat = stats(destPath, operation);
		if (dstStat != null && dstStat.isFile()) {
			throw toBrowseException(operation, BrowseErrCode.PATH_ALREADY_EXISTS,
					"Destination path is an existing file");
		}
		// if there is only one source, a destination directory is allowed to not exist - in which
		// case it will be created ...
		boolean destIsDir = dstStat != null || src.length > 1;
		// Sources are checked and processed one at a time, so when a later source fails, the
		// earlier ones have already been moved or copied.
		for (URI uri: src) {
			String srcPath = uri.getPath();
			FileStats srcStat = stats(srcPath, operation);
			if (srcStat == null) {
				throw toBrowseException(operation, BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
						"Path [" + srcPath + "] does not exist");
			}
			if (srcStat.isDirectory()) {
				// Move and copy are offered for files only (see remoteInfo).
				throw toBrowseException(operation, BrowseErrCode.SESSION_OPERATION_ERROR,
						operation + " not supported for directories (" + srcPath + ")");
			}

			// With sources /a/x.txt and /a/y.txt and a missing /b, destIsDir is true and the
			// targets are /b/x.txt and /b/y.txt. With only /a/x.txt and a missing /b, the file
			// itself is placed at /b.
			String targetPath = destIsDir
					? LimelightPaths.concat(destPath, LimelightPaths.getName(uri.getPath()))
					: destPath;
			// On PARENT_PATH_NOT_FOUND the loop creates the target's parent chain and tries the
			// same operation again. A failing mkdirs, or any other client error, is converted and
			// thrown; success leaves through the break.
			while (true) {
				try {
					if (isMove) {
						mLimelightClient.rename(srcPath, targetPath);
					} else {
						mLimelightClient.copyFile(srcPath, targetPath);
					}
				} catch (LimelightException ex) {
					if (ex.getError() == LimelightError.PARENT_PATH_NOT_FOUND) {
						try {
							mLimelightClient.mkdirs(LimelightPaths.getParent(targetPath));
							continue;
						} catch (LimelightException ex1) {
							throw toBrowseException(operation, ex1);
						}
					}
					throw toBrowseException(operation, ex);
				}
				break;
			}
		}
	}

	/**
	 * Returns null for a missing path instead of throwing, so callers can test existence. Every
	 * other client error is converted under the caller's operation name.
	 */
	private FileStats stats(String path, String operation) throws BrowseException {
		try {
			return mLimelightClient.stat(path);
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
				return null;
			}
			throw toBrowseException(operation, ex);
		}
	}

	/**
	 * Advertises the supported capabilities; mv and cp are marked file-only to match the directory
	 * rejection in copyOrMove. as_lnk is appended only when the configuration enables symlinks.
	 */
	public String remoteInfo(URI uri) {
		return "as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir"
				+ (isSymlinkSupported()
						? ":as_lnk"
						: "");
	}

	public boolean isSymlinkSupported() {
		return mConfig.isSymlinkSupport();
	}

	/**
	 * True only for an existing regular file whose base name ends with a non-empty partial
	 * extension, so a null or empty extension turns the check off.
	 */
	private boolean isPartialFile(RemoteFile file, String partialExt) {
		if (file.getFileInfo().exists()
				&& file.getFileInfo().isFile()
				&& partialExt != null && partialExt.length() > 0
				&& file.getBaseName().endsWith(partialExt)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads its configuration from the LimelightService singleton, not from mConfig. For a partial
	 * file it fetches the first getMaxPartialFileSize bytes and parses them as a MultipartState.
	 * It then replaces the reported length with the lowest contiguous byte, so only the
	 * contiguously uploaded prefix shows as size.
	 */
	public RemoteLs remoteStat(URI uri, boolean meta) throws BrowseException {
		try {
			RemoteFile stat = internalStat(uri);
			LimelightServiceConfig cfg = LimelightService.getService().getConfig();
			String partialExt = cfg.getPartialExtension();
			if (isPartialFile(stat, partialExt)) {
				HttpEntity entity = mLimelightClient.getObjectRange(uri.getPath(),
						0L, cfg.getMaxPartialFileSize());
				byte[] bytes = EntityUtils.toByteArray(entity);
				MultipartState state = MultipartState.readFrom(bytes);
				state.initUploadResume(-1);
				if (LOG.isDebugEnabled()) {
					LOG.debug("For partial file [" + uri.getPath() + "], got multipart state ["
							+ state + "]");
				}
				stat.getFileInfo().setLength(state.getLowestContiguousByte());
			}
			return LimelightModelMapper.toRemoteLs(uri, stat, null);
		} catch (LimelightException ex) {
			// Any LimelightException from the parent stat is reported as NO_PARENT_DIRECTORY. If
			// the parent exists, handleException is called; should it return, the conversion below
			// maps PATH_NOT_FOUND to NO_SUCH_FILE_OR_DIRECTORY.
			if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
				// assume no parent path
				try {
					mLimelightClient.stat(LimelightPaths.getParent(uri.getPath()));
					handleException("remoteStat", ex);
				} catch (LimelightException ex2) {
					throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
							getErrorMessage("remoteStat", ex2));
				}
			}
			throw toBrowseException("remoteStat", ex);
		} catch (Exception ex) {
			throw toBrowseException("remoteStat", ex);
		}
	}

	/**
	 * Only directories are listed, one level deep. A file yields a RemoteLs with no children, and
	 * the filters are applied to the mapped result.
	 */
	public RemoteLs remoteLs(URI uri, FileSet filters) throws BrowseException {
		try {
			ArrayList<FileObject> list = null;
			RemoteFile stat = internalStat(uri);
			if (stat.getFileInfo().isDirectory()) {
				list = mLimelightClient.list(uri.getPath(), true);
			}
			return LimelightModelMapper.toRemoteLs(uri, stat, list)
					.filter(filters);
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
				// assume no parent path
				try {
					mLimelightClient.stat(LimelightPaths.getParent(uri.getPath()));
					handleException("remoteLs", ex);
				} catch (LimelightException ex2) {
					throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
							getErrorMessage("remoteLs", ex2));
				}
			}
			throw toBrowseException("remoteLs", ex);
		} catch (Exception ex) {
			throw toBrowseException("remoteLs", ex);
		}
	}

	/**
	 * The batch and meta arguments are not used; recursive requests go to remoteDu and the rest to
	 * remoteLs, each without filters.
	 */
	public RemoteLs remoteLsBatch(URI uri, String batch, boolean recursive, boolean meta)
			throws BrowseException {
		// no batches here
		return recursive
				? remoteDu(uri, null/*no filters*/)
				: remoteLs(uri, null/*no filters*/);

	}

	/**
	 * Same as remoteLs but uses listNested for directories. It has no parent probe, so every
	 * failure goes straight to toBrowseException.
	 */
	@Override
	public RemoteLs remoteDu(URI uri, FileSet filters) throws BrowseException {
		try {
			RemoteFile stat = internalStat(uri);
			ArrayList<FileObject> list = null;
			if (stat.getFileInfo().isDirectory()) {
				list = mLimelightClient.listNested(uri.getPath(), true);
			}
			return LimelightModelMapper.toRemoteLs(uri, stat, list)
					.filter(filters);
		} catch (Exception ex) {
			throw toBrowseException("remoteDu", ex);
		}
	}

	/**
	 * Returns true when a directory was created and false when the client reports
	 * PATH_ALREADY_EXISTS, whether from mkdir or mkdirs.
	 */
	public boolean remoteMkdir(URI uri, boolean createParents, StatTimes times)
			throws BrowseException {
		try {
			if (createParents) {
				mLimelightClient.mkdirs(uri.getPath());
			} else {
				mLimelightClient.mkdir(uri.getPath());
			}
			return true;
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.PATH_ALREADY_EXISTS) {
				return false;
			}
			throw toBrowseException("remoteMkdir", ex);
		} catch (Exception ex) {
			throw toBrowseException("remoteMkdir", ex);
		}
	}

	/**
	 * force selects purge, otherwise deleteObject. PATH_NOT_FOUND is split by statting the parent,
	 * as in remoteStat.
	 */
	public void remoteRm(URI uri, boolean force) throws BrowseException {
		try {
			if (force) {
				mLimelightClient.purge(uri.getPath());
			} else {
				mLimelightClient.deleteObject(uri.getPath());
			}
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
				// assume no parent path
				try {
					mLimelightClient.stat(LimelightPaths.getParent(uri.getPath()));
					// Thrown inside the try but outside the LimelightException catch, so it
					// reaches the caller unchanged when the parent exists.
					throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
							getErrorMessage("remoteRm", ex));

				} catch (LimelightException ex2) {
					throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
							getErrorMessage("remoteRm", ex2));
				}
			}
			throw toBrowseException("remoteRm", ex);
		}
	}

	/**
	 * remoteDf and remoteMd5sum always fail; the plain Exception is handled by the superclass
	 * conversion.
	 */
	public String remoteDf(URI uri) throws BrowseException {
		throw toBrowseException("remoteDf", new Exception("operation not available"));
	}

	public String remoteMd5sum(URI uri) throws BrowseException {
		throw toBrowseException("remoteMd5sum", new Exception("operation not available"));
	}

	/**
	 * Clears the buffer, then copies the byte range starting at startOffset for bytesToRead bytes
	 * from the response into it. A null buffer raises IllegalArgumentException, which the outer
	 * catch converts like any other failure.
	 */
	public DataBuffer remoteRead(URI uri, DataBuffer buffer,
								 long startOffset, int bytesToRead) throws BrowseException {
		try {
			if (buffer == null) {
				throw new IllegalArgumentException("Cannot read into null buffer!");
			}
			buffer.clear();
			HttpEntity entity = mLimelightClient.getObjectRange(uri.getPath(),
					startOffset, bytesToRead);
			InputStream is = null;
			OutputStream os = null;
			try {
				is = entity.getContent();
				os = buffer.openOutputStream();
				// Copy chunk of 131072 bytes; the loop stops when read returns -1.
				byte[] tmp = new byte[128 * 1024];
				int count = 0;
				while ((count = is.read(tmp)) >= 0) {
					os.write(tmp, 0, count);
				}
			} catch (OutOfMemoryError t) {
				throw new BrowseException(BrowseErrCode.OUT_OF_MEMORY,
						"Failed to allocate buffer during download.", t);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {

					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignored) {

					}
				}
			}
			return buffer;
		} catch (Exception ex) {
			throw toBrowseException("remoteRead", ex);
		}
	}

	/**
	 * Creates parent directories before the upload, so the store call does not fail on a missing
	 * parent. The buffer is streamed with its known length, and the last-modified time is passed
	 * only when dates is given.
	 */
	public void remoteCreate(URI uri,
							 DataBuffer buffer,
							 StatTimes dates,
							 Map<String, Object> attrs)
			throws BrowseException {
		try {
			String path = uri.getPath();
			mLimelightClient.createParentDir(path);
			InputStreamEntity ise = new InputStreamEntity(buffer.openInputStream(), buffer.getLength());
			// The MIME type is looked up from the path, for example by its file extension.
			if (path != null) { // content type derived from the file name
				ise.setContentType(MimeTypes.getInstance().getMimetype(path));
			}
			mLimelightClient.storeRawObject(path,
					ise, null, dates!=null?dates.getLastModifiedTime():null);
		} catch (LimelightException ex) {
			throw toBrowseException("remoteCreate", ex);
		}
	}

	/**
	 * Lets LimelightException through unconverted, so callers can inspect PATH_NOT_FOUND before
	 * translating it.
	 */
	private RemoteFile internalStat(URI uri) throws LimelightException {
		FileStats stats = mLimelightClient.stat(uri.getPath());
		return new RemoteFile(uri, LimelightModelMapper.toFileInfo(stats));
	}

}
