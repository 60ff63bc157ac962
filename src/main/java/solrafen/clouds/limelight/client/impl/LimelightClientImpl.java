/*
 * Client for a remote file store that sends metadata calls as JSON-RPC through an Api proxy and
 * sends uploads and downloads as plain HTTP requests. login creates the proxy and keeps the
 * session token in mToken; the proxy calls need a prior login, since getApi throws NOT_LOGGED_IN
 * while mApi is null. Most operations read mToken once, call the proxy, and on the expired-token
 * code call reconnect with that token, then retry exactly once with the new mToken. reconnect runs
 * under mConnectionMonitor and logs out and back in unless another thread already did. Server
 * result codes are mapped per operation to LimelightError values and thrown as ApiError, and
 * listings page through server cookies in listAll, which listNested and purge build on to walk
 * directory trees.
 */
package solrafen.clouds.limelight.client.impl;

import static solrafen.clouds.limelight.client.LimelightError.CANNOT_LOGIN;
import static solrafen.clouds.limelight.client.LimelightError.NOT_LOGGED_IN;
import static solrafen.clouds.limelight.client.LimelightError.PATH_ALREADY_EXISTS;

import solrafen.clouds.limelight.client.LimelightClient;
import solrafen.clouds.limelight.client.LimelightClientConfig;
import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.LimelightException.ApiError;
import solrafen.clouds.limelight.client.LimelightException.HttpResponseException;
import solrafen.clouds.limelight.client.LimelightPaths;
import solrafen.clouds.limelight.client.impl.model.CompleteMultipartResponse;
import solrafen.clouds.limelight.client.impl.model.CreateMultipartResponse;
import solrafen.clouds.limelight.client.impl.model.ListMultipartPieceResponse;
import solrafen.clouds.limelight.client.impl.model.ListMultipartResponse;
import solrafen.clouds.limelight.client.model.FileListResponse;
import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.client.model.LoginResponse;
import solrafen.clouds.limelight.client.model.MultipartPartStatus;
import solrafen.clouds.limelight.client.model.MultipartStatus;
import solrafen.clouds.limelight.client.model.MultipartUpload;
import solrafen.frameworks.net.UEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Limelight client over HTTP JSON-RPC.
 */
public class LimelightClientImpl implements LimelightClient {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(LimelightClientImpl.class);
	/**
	 * Expired token error code.
	 */
	private static final int EXPIRED_TOKEN = -10001;
	/**
	 * The username.
	 */
	private final String mUserName;
	/**
	 * The password.
	 */
	private final String mPassword;
	/**
	 * The client configuration object.
	 */
	private final LimelightClientConfig mConfig;
	/**
	 * The httpclient object.
	 */
	private final HttpClient mHttpClient;
	/**
	 * Monitor for acquiring and releasing current HTTP connection access and logout/login.
	 */
	private Object mConnectionMonitor = new Object();
	/**
	 * The API proxy. Access synchronized via monitor.
	 */
	private Api mApi;
	/**
	 * The login response received on login.
	 */
	private LoginResponse mLoginResponse;
	/**
	 * The token retrieved from the {@link #mLoginResponse}.
	 */
	private volatile String mToken;

	/**
	 * Constructor.
	 * @param pUserName Username.
	 * @param pPassword Password.
	 * @param pConfig Client configuration.
	 * @param pHttpClient HTTP client object.
	 */
	public LimelightClientImpl(String pUserName, String pPassword, LimelightClientConfig pConfig, HttpClient pHttpClient) {
		// Only stores the collaborators; no network call happens until login.
		super();
		mUserName = pUserName;
		mPassword = pPassword;
		mHttpClient = pHttpClient;
		mConfig = pConfig;
	}

	/**
	 * Creates the proxy and authenticates under the monitor, so only one login, logout or
	 * reconnect runs at a time. On any failure mApi is reset to null, which leaves the client
	 * logged out so a later login can try again. ApiError and HttpResponseException propagate
	 * unchanged, other LimelightExceptions are rewrapped with the user name and the original
	 * cause, and any other exception becomes CANNOT_LOGIN.
	 */
	@Override
	public void login() throws LimelightException {
		synchronized (mConnectionMonitor) {
			// mApi doubles as the logged-in flag that getApi checks, so a second login without a
			// logout in between is rejected.
			if (mApi != null) {
				throw new LimelightException(LimelightError.CANNOT_LOGIN, "Already logged in.");
			}
			try {
				mApi = ApiFactory.createApi(mConfig.getApiUri(), mHttpClient);
			} catch (Exception ex) {
				throw new LimelightException(LimelightError.CANNOT_LOGIN, "Cannot create API proxy", ex);
			}
			try {
				mLoginResponse = mApi.login(mUserName, mPassword);
				// A null login response becomes an ApiError with code -1, so it runs through the
				// same cleanup as a refusal from the server.
				if (mLoginResponse == null) {
					throw new ApiError("Login refused by server", "login", -1, CANNOT_LOGIN);
				}
				// mToken is volatile, so operations that read it outside the monitor see the new
				// token once login has finished.
				mToken = mLoginResponse.getToken();
			} catch (ApiError ex) {
				mApi = null;
				throw ex;
			} catch (HttpResponseException ex) {
				mApi = null;
				throw ex;
			} catch (LimelightException ex) {
				mApi = null;
				throw new LimelightException(ex.getError(), "HTTP JSON-RPC login request failed for " + mUserName, ex.getCause());
			} catch (Exception ex) {
				mApi = null;
				throw new LimelightException(LimelightError.CANNOT_LOGIN, "Cannot login with [" + mUserName + "] at [" + mConfig.getApiUri() + "]", ex);
			}
		}

	}

	/**
	 * Sends a logout only when a login response exists. A failure is only logged, so this method
	 * never throws and always clears mLoginResponse and mApi. mToken keeps its last value.
	 */
	@Override
	public void logout() {
		synchronized (mConnectionMonitor) {
			if (mLoginResponse != null) {
				try {
					mApi.logout(mToken);
				} catch (LimelightException ex) {
					LOG.info("Failed to logout", ex);
				}
			}
			mLoginResponse = null;
			mApi = null;
		}
	}

	/**
	 * Reconnect the client.
	 * @param pToken Expired token.
	 * @throws LimelightException If re-login failed to reestablish a connection.
	 */
	private void reconnect(String pToken) throws LimelightException {
		// Uses the same monitor as login and logout. Java monitors are reentrant, so the nested
		// logout and login calls below take it again without blocking.
		synchronized (mConnectionMonitor) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Re-login on expired token for user [" + mUserName + "]");
			}
			// Compares references with the token the caller used. If a concurrent reconnect
			// already replaced mToken, this call returns at once and the caller retries with the
			// new token. Example: threads A and B both get EXPIRED_TOKEN with token T; A logs in
			// again and sets T2; B then finds T2 != T and returns without a second login.
			if (mToken != pToken) {
				// Another thread reconnected concurrently
				if (LOG.isInfoEnabled()) {
					LOG.info("token already changed - returning.");
				}
				return;
			}
			// Logout must clear mApi first, otherwise login would reject the call with "Already
			// logged in".
			logout();
			login();
			if (LOG.isInfoEnabled()) {
				LOG.info("After re-login for user [" + mUserName + "]");
			}
		}
	}

	/**
	 * Get API (only synchronized to ensure synchronized access not circumventing other synchronization).
	 * @return API
	 * @throws LimelightException If not logged in.
	 */
	private Api getApi() throws LimelightException {
		// Reads mApi under the monitor, so a caller never sees a login or logout that is only half
		// done. The proxy it returns can still be replaced once the lock is released.
		synchronized (mConnectionMonitor) {
			if (mApi == null) {
				throw new LimelightException(NOT_LOGGED_IN, "LimelightClient not connected");
			}
			return mApi;
		}
	}

	@Override
	public void ping() throws LimelightException {
		// The token is read once and handed to reconnect, so reconnect can tell whether another
		// thread has already renewed it.
		String token = mToken;
		HashMap<String, Object> map = getApi().noop(token, "ping");
		String error = "Failed to ping server";
		LimelightError lerror = LimelightError.UNKOWN;
		int res = -99;
		try {
			// The proxy's map holds the code as a Double. A null map, a missing code or another
			// type throws here and lands in the catch, which appends the exception text and throws
			// with res still -99 or the last code read. A failing reconnect ends the same way.
			res = ((Double) map.get("code")).intValue();
			if (res == EXPIRED_TOKEN) {
				// Reconnect
				reconnect(token);
				map = getApi().noop(mToken, "ping");
				res = ((Double) map.get("code")).intValue();
			}
			// Only code 0 returns. A second EXPIRED_TOKEN after the reconnect maps to
			// EXPIRED_TOKEN, and every other code maps to UNKOWN.
			switch (res) {
				case 0: // SUCCESS
					return;
				case EXPIRED_TOKEN:
					lerror = LimelightError.EXPIRED_TOKEN;
					break;
			}
		} catch (Exception ex) {
			error += ex.toString();
		}
		throw new ApiError(error, "noop", res, lerror);
	}

	/**
	 * Get the default error for a result code: EXPIRED_TOKEN for an {@link #EXPIRED_TOKEN} result code, UNKOWN
	 * otherwise.
	 * @param pRes Result code.
	 * @return Default error.
	 */
	LimelightError defaultError(int pRes) {
		// Each operation starts from this value and overrides it in its own switch, so codes that
		// the switch does not list keep UNKOWN, or EXPIRED_TOKEN after a failed retry.
		return pRes == EXPIRED_TOKEN ? LimelightError.EXPIRED_TOKEN : LimelightError.UNKOWN;
	}

	@Override
	public void mkdir(String pPath) throws LimelightException {
		// This is the retry pattern the proxy operations share. Call once with the token read
		// here; on EXPIRED_TOKEN reconnect with that token and call once more with the current
		// mToken. A second expiry is not retried and is reported as EXPIRED_TOKEN.
		String token = mToken;
		int res = getApi().makeDir(token, pPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().makeDir(mToken, pPath);
		}
		LimelightError error = defaultError(res);
		// The codes are read per call: -2 is PATH_ALREADY_EXISTS here but PARENT_PATH_NOT_FOUND in
		// copyFile, so a table cannot be copied between operations without checking.
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.MALFORMED_PATH;
				break;
			case -2:
				error = LimelightError.PATH_ALREADY_EXISTS;
				break;
			case -3:
				error = LimelightError.PARENT_PATH_NOT_FOUND;
				break;
			case -4:
			case -5:
				error = LimelightError.INTERNAL_ERROR;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
		}
		// Every non-zero code reaches this throw, so the method either returns on 0 or throws.
		throw new ApiError("Failed to create directory [" + pPath + "]", "makeDir", res, error);
	}

	@Override
	public void mkdirs(String pPath) throws LimelightException {
		String token = mToken;
		// Uses makeDir2 with the same code table as mkdir. createParentDir depends on the -2 code
		// mapping to PATH_ALREADY_EXISTS.
		int res = getApi().makeDir2(token, pPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().makeDir2(mToken, pPath);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.MALFORMED_PATH;
				break;
			case -2:
				error = LimelightError.PATH_ALREADY_EXISTS;
				break;
			case -3:
				error = LimelightError.PARENT_PATH_NOT_FOUND;
				break;
			case -4:
			case -5:
				error = LimelightError.INTERNAL_ERROR;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
		}
		throw new ApiError("Failed to create directory [" + pPath + "]", "makeDir2", res, error);
	}

	@Override
	public void createParentDir(String pPath) throws LimelightException {
		// A path without a parent (getParent returns null) needs no directory. A parent that
		// already exists counts as success, so this can be called before each store without
		// checking first.
		String parent = LimelightPaths.getParent(pPath);
		if (parent != null) {
			try {
				mkdirs(parent);
			} catch (LimelightException ex) {
				// Only PATH_ALREADY_EXISTS is swallowed; any other error, including
				// PARENT_PATH_NOT_FOUND, propagates to the caller.
				if (ex.getError() != PATH_ALREADY_EXISTS) {
					throw ex;
				}
			}
		}
	}

	@Override
	public void deleteDir(String pPath) throws LimelightException {
		String token = mToken;
		int res = getApi().deleteDir(token, pPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().deleteDir(mToken, pPath);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
			// Here -7 maps to OPERATION_NOT_PERMITTED, while deleteObject and purge read the same
			// code from deleteObject as a non-empty directory.
			case -7:
				error = LimelightError.OPERATION_NOT_PERMITTED;
				break;
		}
		throw new ApiError("Failed to delete directory [" + pPath + "]", "deleteDir", res, error);
	}

	@Override
	public void deleteFile(String pPath) throws LimelightException {
		String token = mToken;
		int res = getApi().deleteFile(token, pPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().deleteFile(mToken, pPath);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
			case -7:
				error = LimelightError.OPERATION_NOT_PERMITTED;
				break;
		}
		throw new ApiError("Failed to delete file [" + pPath + "]", "deleteFile", res, error);
	}

	@Override
	public void deleteObject(String pPath) throws LimelightException {
		String token = mToken;
		int res = getApi().deleteObject(token, pPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().deleteObject(mToken, pPath);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
			// purge relies on this -7 code to decide that it must descend into the directory
			// before deleting it.
			case -7:
				error = LimelightError.DIRECTORY_NOT_EMPTY;
				break;
		}
		throw new ApiError("Failed to purge [" + pPath + "]", "deleteObject", res, error);
	}

	@Override
	public void rename(String pOldpath, String pNewpath) throws LimelightException {
		String token = mToken;
		int res = getApi().rename(token, pOldpath, pNewpath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().rename(mToken, pOldpath, pNewpath);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -2:
				error = LimelightError.PATH_ALREADY_EXISTS;
				break;
			case -3:
				error = LimelightError.PARENT_PATH_NOT_FOUND;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
			case -7:
				error = LimelightError.OPERATION_NOT_PERMITTED;
				break;
		}
		throw new ApiError("Failed to rename [" + pOldpath + "] to [" + pNewpath + "]", "rename", res, error);
	}

	@Override
	public void copyFile(String pSourcePath, String pDestinationPath) throws LimelightException {
		String token = mToken;
		int res = getApi().copyFile(token, pSourcePath, pDestinationPath);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().copyFile(mToken, pSourcePath, pDestinationPath);
		}
		LimelightError error = defaultError(res);
		// copyFile has its own numbering: -2 is a missing parent and -3 is not permitted, unlike
		// rename, where -2 and -3 mean an existing target and a missing parent.
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -2:
				error = LimelightError.PARENT_PATH_NOT_FOUND;
				break;
			case -3:
				error = LimelightError.OPERATION_NOT_PERMITTED;
				break;
			case -4:
				error = LimelightError.OBJECT_LOOKUP_FAILURE;
				break;
			case -5:
				error = LimelightError.FETCH_FILE_FAILURE;
				break;
		}
		throw new ApiError("Failed to copy file [" + pSourcePath + "] to [" + pDestinationPath + "]", "copyFile", res, error);
	}

	@Override
	public void setMTime(String pPath, long pMtime) throws LimelightException {
		String token = mToken;
		// API uses seconds ...
		long seconds = pMtime / 1000;
		int res = getApi().setMTime(token, pPath, seconds);
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().setMTime(mToken, pPath, seconds);
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -8:
				error = LimelightError.INVALID_PATH;
				break;
			case -27:
				error = LimelightError.INVALID_MTIME;
				break;
		}
		throw new ApiError("Failed to set mtime [" + pPath + "]", "setMTime", res, error);
	}

	/**
	 * Ensure that the response to an operation is not null. If it is null this is treated as a HTTP transport error.
	 * @param pRes Response.
	 * @param pOp Operation.
	 * @param pPath Path argument.
	 * @throws LimelightException If response is null.
	 */
	private void ensureNotNull(Object pRes, String pOp, String pPath) throws LimelightException {
		// A null typed response is reported as HTTP 503 with HTTP_TRANSPORT_ERROR, so callers can
		// treat it like any other transport failure.
		if (pRes == null) {
			LOG.error("Received null response for [" + pOp + "] and arg [" + pPath + "]");
			throw new HttpResponseException(LimelightError.HTTP_TRANSPORT_ERROR,
					"No response provided for [" + pOp + "] and arg [" + pPath + "]", HttpStatus.SC_SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public FileStats stat(String pPath) throws LimelightException {
		String token = mToken;
		FileStats res = getApi().stat(token, pPath);
		// This check must run before getCode, which would throw NullPointerException on a null
		// response. The retried response is checked again below.
		ensureNotNull(res, "stat", pPath);
		if (res.getCode() == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().stat(mToken, pPath);
			ensureNotNull(res, "stat", pPath);
		}
		LimelightError error = defaultError(res.getCode());
		switch (res.getCode()) {
			case 0: // SUCCESS
				return res;
			case -1:
				error = LimelightError.PATH_NOT_FOUND;
				break;
			case -6:
				error = LimelightError.PERMISSION_DENIED;
				break;
			case -7:
				error = LimelightError.OPERATION_NOT_PERMITTED;
				break;
		}
		throw new ApiError("Failed to get stats for [" + pPath + "]", "stat", res.getCode(), error);
	}

	@Override
	public FileListResponse listDir(String pPath, int pPageSize, BigInteger pCookie, boolean pStat) throws LimelightException {
		String token = mToken;
		// Used by the API proxy to have the path available in it's call back API
		ApiParsingContext.setBasePath(pPath);
		try {
			FileListResponse res = getApi().listDir(token, pPath, pPageSize, pCookie, pStat);
			ensureNotNull(res, "listDir", pPath);
			if (res.getCode() == EXPIRED_TOKEN) {
				// Reconnect
				reconnect(token);
				res = getApi().listDir(mToken, pPath, pPageSize, pCookie, pStat);
				ensureNotNull(res, "listDir", pPath);
			}
			LimelightError error = defaultError(res.getCode());
			// The -11 and -12 codes reject the cookie and page size passed in; listAll passes
			// cookies taken from earlier pages and the page size from the configuration.
			switch (res.getCode()) {
				case 0: // SUCCESS
					return res;
				case -1:
					error = LimelightError.PATH_NOT_FOUND;
					break;
				case -12:
					error = LimelightError.INVALID_PAGESIZE;
					break;
				case -11:
					error = LimelightError.INVALID_COOKIE;
					break;
			}
			throw new ApiError("Failed to list dirs in [" + pPath + "] with page size [" + pPageSize + "] cookie [" + pCookie
					+ "] stat [" + pStat + "]", "listDir", res.getCode(), error);
		} finally {
			ApiParsingContext.clear();
		}
	}

	@Override
	public FileListResponse listFile(String pPath, int pPageSize, BigInteger pCookie, boolean pStat) throws LimelightException {
		String token = mToken;
		// Used by the API proxy to have the path available in it's call back API
		ApiParsingContext.setBasePath(pPath);
		try {
			FileListResponse res = getApi().listFile(token, pPath, pPageSize, pCookie, pStat);
			ensureNotNull(res, "listFile", pPath);
			if (res.getCode() == EXPIRED_TOKEN) {
				// Reconnect
				reconnect(token);
				res = getApi().listFile(mToken, pPath, pPageSize, pCookie, pStat);
				ensureNotNull(res, "listFile", pPath);
			}
			LimelightError error = defaultError(res.getCode());
			switch (res.getCode()) {
				case 0: // SUCCESS
					return res;
				case -1:
					error = LimelightError.PATH_NOT_FOUND;
					break;
				case -12:
					error = LimelightError.INVALID_PAGESIZE;
					break;
				case -11:
					error = LimelightError.INVALID_COOKIE;
					break;
			}
			throw new ApiError("Failed to list files in [" + pPath + "] with page size [" + pPageSize + "] cookie [" + pCookie
					+ "] stat [" + pStat + "]", "listFile", res.getCode(), error);
		} finally {
			ApiParsingContext.clear();
		}
	}

	@Override
	public ArrayList<FileObject> list(String pPath, boolean pStat) throws LimelightException {
		// A null list means listAll builds the result from the first page instead of appending to
		// a caller's list.
		return list(pPath, pStat, null);
	}

	@Override
	public ArrayList<FileObject> listNested(String pPath, boolean pStat) throws LimelightException {
		// Walks breadth-first without recursion. The loop reads res.size() again on each pass, so
		// directories that the nested list calls append are visited later. Example: /a holds
		// directory b and file c, so res is [b, c]; index 0 lists b and appends its children,
		// which the loop reaches after c.
		ArrayList<FileObject> res = list(pPath, pStat, null);
		for (int index = 0; index < res.size(); index++) {
			FileObject fo = res.get(index);
			if (fo.isDirectory()) {
				list(fo.getPath(), pStat, res);
			}
		}
		return res;
	}

	@Override
	public void purge(String pPath) throws LimelightException {
		try {
			// The token read here is the one passed to deleteObject and to reconnect on each
			// iteration. Only the immediate retry after a reconnect uses mToken.
			String token = mToken;
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(pPath);
			// paths is a stack and the last entry is always tried next. Success pops it. -7 either
			// deletes the files or pushes subdirectories, and the directory itself stays on the
			// stack to be tried again. Example: /a holds /a/b, which holds file f. /a gives -7, so
			// /a/b is pushed; /a/b gives -7 with no subdirectories, so f is deleted; /a/b then
			// succeeds and is popped, and /a is tried again.
			while (!paths.isEmpty()) {
				String path = paths.get(paths.size() - 1);
				int res = getApi().deleteObject(token, path);
				if (res == EXPIRED_TOKEN) {
					// Reconnect
					reconnect(token);
					res = getApi().deleteObject(mToken, path);
				}
				LimelightError error = defaultError(res);
				switch (res) {
					case 0: // SUCCESS
						paths.remove(paths.size() - 1);
						continue;
					case -1:
						error = LimelightError.PATH_NOT_FOUND;
						break;
					case -6:
						error = LimelightError.PERMISSION_DENIED;
						break;
					case -7:
						// Without subdirectories delete all files, otherwise add all subdirs to the todo list
						ArrayList<FileObject> dirs = listAll(new ListDirOp(path, false), null);
						if (dirs.isEmpty()) {
							// deleteAllFiles removes only files. The loop then tries this same
							// path again, which by then has neither subdirectories nor files,
							// unless deleteAllFiles threw.
							deleteAllFiles(path);
						} else {
							for (FileObject dir : dirs) {
								paths.add(dir.getPath());
							}
						}
						continue;
				}
				throw new ApiError("Failed to purge [" + pPath + "]", "deleteObject", res, error);
			}
		} catch (LimelightException ex) {
			// Every failure, including the ApiError built above, is wrapped as UNKOWN, so callers
			// see UNKOWN at the top and find the specific error in the cause.
			throw new LimelightException(LimelightError.UNKOWN, "Failed to purge [" + pPath + "]", ex);
		}
	}

	@Override
	public String storeObject(String pPath, HttpEntity pEntity, String pMd5sum) throws LimelightException {
		try {
			// The entity's content stream is wrapped as the file part of a form upload.
			// LimelightException passes through; anything else, such as a failing getContent,
			// becomes UNKOWN.
			return storeObjectAsFormData(pPath, new InputStreamBody(pEntity.getContent(), pPath));
		} catch (LimelightException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LimelightException(LimelightError.UNKOWN, "Can't read source entity", ex);
		}
	}

	@Override
	public String storeObject(String pPath, byte[] pEntity, String pMd5sum) throws LimelightException {
		return storeObjectAsFormData(pPath, new ByteArrayBody(pEntity, pPath));
	}

	@Override
	public String storeRawObject(String pPath, HttpEntity pEntity, String pMd5sum, Long pMtime) throws LimelightException {
		try {
			// Errors are treated as in the form upload: LimelightException passes through and
			// anything else becomes UNKOWN.
			return storeObjectAsRawPost(pPath, pEntity, pMtime);
		} catch (LimelightException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LimelightException(LimelightError.UNKOWN, "Can't read source entity", ex);
		}
	}

	@Override
	public String storeRawObject(String pPath, byte[] pEntity, String pMd5sum, Long pMtime) throws LimelightException {
		// A repeatable entity of the bytes, so that the re-send after a re-login posts them again.
		return storeObjectAsRawPost(pPath, new ByteArrayEntity(pEntity), pMtime);
	}

	@Override
	public HttpEntity getObject(String pPath) throws LimelightException {
		// A null offset and length mean no Range header is sent, so the whole object is requested.
		return getObjectRange(pPath, null, null);
	}

	@Override
	public HttpEntity getObjectRange(String pPath, long pOffset, long pLength) throws LimelightException {
		// Boxes the primitives so the Long overload can do the work; with this overload the offset
		// is never null, so a Range header is always sent.
		return getObjectRange(pPath, new Long(pOffset), new Long(pLength));
	}

	@Override
	public HttpEntity getObjectRange(String pPath, Long pOffset, Long pLength) throws LimelightException {
		URI uri = egressUri(pPath);
		String msg = "path [" + pPath + "] off [" + pOffset + "] requested len [" + pLength + "]";
		HttpResponse response = null;
		// Retry budget for GETs that return any status other than 200 or 206. Before each retry a
		// stat call runs, and it throws (PATH_NOT_FOUND, for example) if the object is really
		// gone, which ends the loop.
		int retries = mConfig.getDownloadNotFoundRetryCount();
		for (;;) {
			HttpGet httpGet = new HttpGet(uri);
			configure(httpGet);
			if (pOffset != null) {
				// Example: offset 100 and length 50 give "bytes=100-149". A null or non-positive
				// length leaves the end open ("bytes=100-"), which asks for everything from the
				// offset on.
				String to = (pLength != null && pLength > 0) ? String.valueOf(pOffset + pLength - 1) : "";
				httpGet.setHeader("Range", "bytes=" + pOffset + "-" + to);
			}
			try {
				response = mHttpClient.execute(httpGet);
			} catch (IOException ex) {
				// The request is aborted so its connection is released when execute fails.
				httpGet.abort();
				throw new LimelightException(LimelightError.UNKOWN, "Failed to get object [" + uri + "]", ex);
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// On success the response stays open and its entity goes to the caller, who must
			// consume or close it so the HttpClient connection is released.
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				HttpEntity entity = response.getEntity();
				LOG.debug("Object header retrieved successfully: " + msg + " actual len [" + entity.getContentLength() + "]");
				return entity;
			}
			try {
				// Once the budget is used up, the body is read for the message before the abort in
				// finally. A 404 maps to PATH_NOT_FOUND and anything else maps to UNKOWN.
				if (retries <= 0) {
					String body = getPrintableResponseBody(response);
					throw new LimelightException(statusCode == HttpStatus.SC_NOT_FOUND ? LimelightError.PATH_NOT_FOUND : LimelightError.UNKOWN,
							"Failed to get object [" + uri + "]: HTTP status [" + statusCode + "] body [" + body + "]");
				}
			} finally {
				// The abort runs on both paths and releases the failed response's connection
				// before the next attempt or the throw.
				if (!httpGet.isAborted()) {
					httpGet.abort();
				}
			}
			// Check that the object exists before retrying
			stat(pPath);
			LOG.info("Received 404 for " + msg + ", but object exists. Retrying [" + retries + "] more times.");
			// Example: a retry count of 2 allows three GETs in total, with a stat before the
			// second and the third; the third failure throws. A count of 0 allows a single GET.
			--retries;
		}
	}

	@Override
	public MultipartUpload createMultipart(String pPath, long pMtime) throws LimelightException {
		String token = mToken;
		// API uses seconds ...
		long seconds = pMtime / 1000;
		// Sends an empty string as the third argument and the mtime in seconds. On success only
		// the multipart id and the path are kept in the new MultipartUpload.
		CreateMultipartResponse res = getApi().createMultipart(token, pPath, "", seconds);
		ensureNotNull(res, "createMultipart", pPath);
		if (res.getCode() == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().createMultipart(mToken, pPath, "", seconds);
			ensureNotNull(res, "createMultipart", pPath);
		}
		LimelightError error = defaultError(res.getCode());
		switch (res.getCode()) {
			case 0: // SUCCESS
				return new MultipartUpload(res.getMpid(), pPath);
			// Here -1 means too many uploads are in transit, not a path problem as in the file
			// operations.
			case -1:
				error = LimelightError.MULTIPART_IN_TRANSIT_LIMIT_REACHED;
				break;
			case -16:
				error = LimelightError.INVALID_PATH;
				break;
			case -20:
				error = LimelightError.INVALID_MTIME;
				break;
			case -21:
				error = LimelightError.INVALID_CONTENT_TYPE;
				break;
			case -23:
				error = LimelightError.PARENT_PATH_NOT_FOUND;
				break;
		}
		throw new ApiError("Failed to create multipart upload [" + pPath + "]", "createMultipart", res.getCode(), error);
	}

	@Override
	public String storePart(MultipartUpload pMultipart, HttpEntity pEntity, int pPartNumber) throws LimelightException {
		// Unlike the proxy calls, expiry is detected from the HTTP reply: postObjectData throws
		// with EXPIRED_TOKEN. The catch then builds an identical POST, because postObjectData
		// aborts every request it sends, and posts once with the renewed token.
		String token = mToken;
		try {
			HttpPost httpPost = new HttpPost(mConfig.getMultipartUploadUri());
			httpPost.setEntity(pEntity);
			// The multipart id and the part number travel as headers; the request body is the part
			// itself.
			httpPost.setHeader(LimelightConstants.X_AGILE_MULTIPART_ID, pMultipart.getMultipartId());
			httpPost.setHeader(LimelightConstants.X_AGILE_MULTIPART_PART, String.valueOf(pPartNumber));
			return postObjectData(httpPost, token, "Unable to store part [" + pPartNumber + "] length [" + pEntity.getContentLength()
					+ "] for multipart upload [" + pMultipart + "]");
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.EXPIRED_TOKEN) {
				reconnect(token);
				HttpPost httpPost = new HttpPost(mConfig.getMultipartUploadUri());
				httpPost.setEntity(pEntity);
				httpPost.setHeader(LimelightConstants.X_AGILE_MULTIPART_ID, pMultipart.getMultipartId());
				httpPost.setHeader(LimelightConstants.X_AGILE_MULTIPART_PART, String.valueOf(pPartNumber));
				return postObjectData(httpPost, mToken, "Unable to store part [" + pPartNumber + "] length [" + pEntity.getContentLength()
						+ "] for multipart upload [" + pMultipart + "]");
			} else {
				// Any other error propagates. So does a second expiry, because the retry above has
				// no catch of its own.
				throw ex;
			}
		}
	}

	@Override
	public String storePart(MultipartUpload pMultipart, byte[] pEntity, int pPartNumber) throws LimelightException {
		// Delegates to the HttpEntity overload, which handles the expiry and the single retry.
		return storePart(pMultipart, new ByteArrayEntity(pEntity), pPartNumber);
	}

	@Override
	public void completeMultipart(MultipartUpload pMultipartUpload) throws LimelightException {
		String token = mToken;
		CompleteMultipartResponse res = getApi().completeMultipart(token, pMultipartUpload.getMultipartId());
		ensureNotNull(res, "completeMultipart", pMultipartUpload.getMultipartId());
		if (res.getCode() == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().completeMultipart(mToken, pMultipartUpload.getMultipartId());
			ensureNotNull(res, "completeMultipart", pMultipartUpload.getMultipartId());
		}
		LimelightError error = defaultError(res.getCode());
		switch (res.getCode()) {
			case 0: // SUCCESS
				// The server's piece count is written back into the caller's MultipartUpload; this
				// is the only change made to it on success.
				pMultipartUpload.setNumParts(res.getNumpieces());
				return;
			case -2:
				error = LimelightError.MULTIPART_ID_INVALID;
				break;
			case -4:
				error = LimelightError.MULTIPART_ZERO_PARTS;
				break;
			case -5:
				error = LimelightError.MULTIPART_INCOMPLETE_PARTS;
				break;
			case -8:
				error = LimelightError.MULTIPART_ALREADY_COMPLETED;
				break;
			// -17 maps to the same error that postObjectData uses for an X-Agile-Status of -17, so
			// a store into an aborted upload and a complete on it report alike.
			case -17:
				error = LimelightError.MULTIPART_STATE_INVALID_ABORTED;
				break;
		}
		throw new ApiError("Failed to complete multipart upload [" + pMultipartUpload + "]", "completeMultipart", res.getCode(),
				error);
	}

	@Override
	public void abortMultipart(MultipartUpload pMultipartUpload) throws LimelightException {
		String token = mToken;
		int res = getApi().abortMultipart(token, pMultipartUpload.getMultipartId());
		if (res == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().abortMultipart(mToken, pMultipartUpload.getMultipartId());
		}
		LimelightError error = defaultError(res);
		switch (res) {
			case 0: // SUCCESS
				return;
			case -2:
				error = LimelightError.MULTIPART_ID_INVALID;
				break;
			case -18:
				error = LimelightError.MULTIPART_STATE_INVALID;
				break;
		}
		throw new ApiError("Failed to abort multipart upload [" + pMultipartUpload + "]", "abortMultipart", res, error);
	}

	@Override
	public MultipartStatus getMultipartStatus(MultipartUpload pMultipartUpload) throws LimelightException {
		String token = mToken;
		// Used by the API proxy to have the mpid/path available in it's call back API
		ApiParsingContext.setMpid(pMultipartUpload.getMultipartId());
		try {
			MultipartStatus res = getApi().getMultipartStatus(token, pMultipartUpload.getMultipartId());
			ensureNotNull(res, "getMultipartStatus", pMultipartUpload.getMultipartId());
			if (res.getCode() == EXPIRED_TOKEN) {
				// Reconnect
				reconnect(token);
				res = getApi().getMultipartStatus(mToken, pMultipartUpload.getMultipartId());
				ensureNotNull(res, "getMultipartStatus", pMultipartUpload.getMultipartId());
			}
			LimelightError error = defaultError(res.getCode());
			switch (res.getCode()) {
				case 0: // SUCCESS
					return res;
				case -2:
					error = LimelightError.MULTIPART_ID_INVALID;
					break;
			}
			throw new ApiError("Failed to get multipart upload status for [" + pMultipartUpload + "]", "getMultipartStatus",
					res.getCode(), error);
		} finally {
			ApiParsingContext.clear();
		}
	}

	@Override
	public ArrayList<MultipartStatus> listMultipartUploads() throws LimelightException {
		ArrayList<MultipartStatus> res = new ArrayList<MultipartStatus>();
		// Starts at 0 and feeds each page's last marker back as the next start. A last of 0 or
		// less ends the loop. Each page goes through the private overload, which retries an expiry
		// once per page.
		int last = 0;
		do {
			ListMultipartResponse response = listMultipartUploads(last, mConfig.getPageSize());
			res.addAll(response.getMultipart());
			last = response.getLast();
		} while (last > 0);

		return res;
	}

	@Override
	public ArrayList<MultipartPartStatus> listMultipartParts(MultipartUpload pMultipartUpload) throws LimelightException {
		ArrayList<MultipartPartStatus> res = new ArrayList<MultipartPartStatus>();
		// Same paging as listMultipartUploads, with the last piece number of each page as the next
		// start; a value of 0 or less ends the listing.
		int lastPart = 0;
		do {
			ListMultipartPieceResponse response = listMultipartParts(pMultipartUpload, lastPart, mConfig.getPageSize());
			res.addAll(response.getPieces());
			lastPart = response.getLastpiece();
		} while (lastPart > 0);
		return res;
	}

	/**
	 * List multipart parts page wise.
	 * @param pMultipartUpload Multipart object
	 * @param pLastPartNumber Last part on page
	 * @param pPageSize Page size
	 * @return Response
	 * @throws LimelightException If failed or invalid error.
	 */
	private ListMultipartPieceResponse listMultipartParts(MultipartUpload pMultipartUpload, int pLastPartNumber, int pPageSize)
			throws LimelightException {
		String token = mToken;
		ListMultipartPieceResponse res = getApi().listMultipartPiece(token, pMultipartUpload.getMultipartId(), pLastPartNumber, pPageSize);
		ensureNotNull(res, "listMultipartParts", pMultipartUpload.getMultipartId());
		if (res.getCode() == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().listMultipartPiece(mToken, pMultipartUpload.getMultipartId(), pLastPartNumber, pPageSize);
			ensureNotNull(res, "listMultipartParts", pMultipartUpload.getMultipartId());
		}
		LimelightError error = defaultError(res.getCode());
		switch (res.getCode()) {
			case 0: // SUCCESS
				return res;
			case -2:
				error = LimelightError.MULTIPART_ID_INVALID;
				break;
			case -3:
				// -3 rejects the start part number passed in, which the public method takes from
				// the previous page's last piece.
				error = LimelightError.MULTIPART_LAST_PART_INVALID;
				break;
			case -14:
				error = LimelightError.INVALID_PAGESIZE;
				break;
		}
		throw new ApiError("Failed to list parts for [" + pMultipartUpload + "]", "listMultipartPiece", res.getCode(), error);
	}

	/**
	 * List multiparts page wise.
	 * @param pLast Last multipart upload on page.
	 * @param pPageSize Page size.
	 * @return Response
	 * @throws LimelightException If failed.
	 */
	private ListMultipartResponse listMultipartUploads(int pLast, int pPageSize) throws LimelightException {
		String token = mToken;
		ListMultipartResponse res = getApi().listMultipart(token, pLast, pPageSize);
		ensureNotNull(res, "listMultipartUploads", "");
		if (res.getCode() == EXPIRED_TOKEN) {
			// Reconnect
			reconnect(token);
			res = getApi().listMultipart(mToken, pLast, pPageSize);
			ensureNotNull(res, "listMultipartUploads", "");
		}
		LimelightError error = defaultError(res.getCode());
		switch (res.getCode()) {
			case 0: // SUCCESS
				return res;
			case -3:
				// For this call -3 is reported as INVALID_COOKIE; the start value pLast comes from
				// the previous page's last marker.
				error = LimelightError.INVALID_COOKIE;
				break;
			case -14:
				error = LimelightError.INVALID_PAGESIZE;
				break;
		}
		throw new ApiError("Failed to list multipart uploads, last [" + pLast + "] pagesize [" + pPageSize + "]", "listMultiparts",
				res.getCode(), error);
	}

	/**
	 * Configure an HTTP request method.
	 */
	private void configure(HttpRequestBase pMethod) {
		pMethod.getParams();
	}

	/**
	 * Build the URL for egress.
	 * @param pPath Path to download.
	 * @return URI
	 */
	private URI egressUri(String pPath) throws LimelightException {
		// A null path is rejected here, before any request is built.
		if (pPath == null) {
			throw new LimelightException(LimelightError.UNKOWN, "Invalid path [" + pPath + "]");
		}
		try {
			// strip leading slash and any trailing slashes
			String path = LimelightPaths.stripEndSep(pPath.startsWith("/") ? pPath.substring(1) : pPath);
			// The path is passed as the path component of a URI, whose multi-argument constructor
			// percent-encodes illegal characters: "/dir/a b.txt" becomes "dir/a%20b.txt". It is
			// then resolved relative to the egress base, so with a base ending in a slash it is
			// appended after it.
			return mConfig.getEgressUri().resolve(new URI(null, null, path, null));
		} catch (URISyntaxException ex) {
			throw new LimelightException(LimelightError.UNKOWN, "Invalid path [" + pPath + "]", ex);
		}
	}

	/**
	 * Store an object as raw posted entity. Various headers are set: <ul><li>Object name X-Agile-Basename</li>
	 * <li>Object directory X-Agile-Directory</li> <li>Object modification time X-Agile-MTime</li></ul> For error
	 * behavior see {@link #postObjectData(HttpPost, String, String)}.
	 * @param pPath Path of file to store.
	 * @param pEntity Entity to store.
	 * @param pMtime Modification time or null.
	 * @return MD5 sum to validate against.
	 * @throws LimelightException If failed.
	 */
	private String storeObjectAsRawPost(String pPath, HttpEntity pEntity, Long pMtime) throws LimelightException {
		String token = mToken;
		// The name and the parent directory are URL-encoded because they travel in HTTP headers;
		// the encoding header is set to UTF8 alongside them.
		String name = UEncoding.urlEncode(LimelightPaths.getName(pPath));
		String parent = UEncoding.urlEncode(LimelightPaths.getParent(pPath));
		try {
			HttpPost httpPost = new HttpPost(mConfig.getRawUploadUri());
			httpPost.setHeader(LimelightConstants.X_AGILE_ENCODING, "UTF8");
			httpPost.setHeader(LimelightConstants.X_AGILE_BASENAME, name);
			httpPost.setHeader(LimelightConstants.X_AGILE_DIRECTORY, parent);
			// A null or non-positive mtime leaves the header out. Otherwise the value is divided
			// as an integer: 5,999 ms is sent as 5.
			if (pMtime != null && pMtime > 0) {
				// Server requires seconds
				httpPost.setHeader(LimelightConstants.X_AGILE_MTIME, String.valueOf(pMtime / 1000));
			}
			httpPost.setEntity(pEntity);
			return postObjectData(httpPost, token, "Unable to store object [" + pPath + "] length [" + pEntity.getContentLength() + "]");
		} catch (LimelightException ex) {
			// On expiry the POST is rebuilt with the same headers and entity, because
			// postObjectData aborts every request it sends. The retry happens only once.
			if (ex.getError() == LimelightError.EXPIRED_TOKEN) {
				reconnect(token);
				HttpPost httpPost = new HttpPost(mConfig.getRawUploadUri());
				httpPost.setHeader(LimelightConstants.X_AGILE_ENCODING, "UTF8");
				httpPost.setHeader(LimelightConstants.X_AGILE_BASENAME, name);
				httpPost.setHeader(LimelightConstants.X_AGILE_DIRECTORY, parent);
				if (pMtime != null && pMtime > 0) {
					// Server requires seconds
					httpPost.setHeader(LimelightConstants.X_AGILE_MTIME, String.valueOf(pMtime / 1000));
				}
				httpPost.setEntity(pEntity);
				return postObjectData(httpPost, mToken, "Unable to store object [" + pPath + "] length [" + pEntity.getContentLength() + "]");
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Store an object as form data. 
	 * @param pPath Path of file to store.
	 * @param pContent File content.
	 * @return MD5 sum.
	 * @throws LimelightException If failed.
	 */
	private String storeObjectAsFormData(String pPath, ContentBody pContent) throws LimelightException {
		String token = mToken;
		MultipartEntity reqEntity = new MultipartEntity();
		// Three form fields are sent: the content as uploadFile, plus the parent directory and the
		// base name, each passed through UEncoding.uHexEncode.
		reqEntity.addPart("uploadFile", pContent);
		try {
			reqEntity.addPart("directory", new StringBody(UEncoding.uHexEncode(LimelightPaths.getParent(pPath))));
			reqEntity.addPart("basename", new StringBody(UEncoding.uHexEncode(LimelightPaths.getName(pPath))));
		} catch (UnsupportedEncodingException ex) {
			// An UnsupportedEncodingException from StringBody is only logged, so the upload is
			// still sent, without the field that failed and any field after it.
			LOG.info("", ex);
		}
		try {
			HttpPost httpPost = new HttpPost(mConfig.getFileUploadUri());
			httpPost.setEntity(reqEntity);
			return postObjectData(httpPost, token, "Unable to store object [" + pPath + "] length [" + pContent.getContentLength() + "]");
		} catch (LimelightException ex) {
			if (ex.getError() == LimelightError.EXPIRED_TOKEN) {
				// The retry posts the same reqEntity again in a new request.
				reconnect(token);
				HttpPost httpPost = new HttpPost(mConfig.getFileUploadUri());
				httpPost.setEntity(reqEntity);
				return postObjectData(httpPost, mToken, "Unable to store object [" + pPath + "] length [" + pContent.getContentLength() + "]");
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Post data to Limelight. Expects a 200 OK and may return an X-Agile-Checksum.
	 * @param pHttpPost Post request.
	 * @param pToken Token
	 * @param pErrmsg Error message.
	 * @return The retrieved checksum or null.
	 * @throws LimelightException EXPIRED_TOKEN in case of expired token.
	 * @throws LimelightException UNKOWN in case of other failures.
	 */
	private String postObjectData(HttpPost pHttpPost, String pToken, String pErrmsg) throws LimelightException {
		try {
			// The token goes in the authorization header on each request, which is why the retry
			// callers pass mToken explicitly after a reconnect.
			pHttpPost.setHeader(LimelightConstants.X_AGILE_AUTHORIZATION, pToken);
			HttpResponse response = mHttpClient.execute(pHttpPost);
			Header agileStatusHeader = response.getFirstHeader(LimelightConstants.X_AGILE_STATUS);
			// A missing header yields text that parseInt rejects, so status stays 0 and the error
			// becomes UNKOWN.
			String agileStatus = agileStatusHeader == null ? "unkown" : agileStatusHeader.getValue();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String additionalInfo = " body [" + getPrintableResponseBody(response) + "]";
				int status = 0;
				try {
					status = Integer.parseInt(agileStatus);
				} catch (Exception ignore) {
					/* Don't care about parse problems */
				}
				LimelightError error = LimelightError.UNKOWN;
				// Only two X-Agile-Status values are mapped: the expired-token code becomes
				// EXPIRED_TOKEN, which the store methods catch to reconnect, and -17 becomes
				// MULTIPART_STATE_INVALID_ABORTED. Every other value becomes UNKOWN. The HTTP
				// status code is kept in the HttpResponseException.
				switch (status) {
					case EXPIRED_TOKEN:
						error = LimelightError.EXPIRED_TOKEN;
						break;
					case -17:
						error = LimelightError.MULTIPART_STATE_INVALID_ABORTED;
						break;
				}
				throw new HttpResponseException(error, pErrmsg
						+ " X-Agile-Status [" + agileStatus
						+ "]" + additionalInfo, response.getStatusLine().getStatusCode());
			}
			// On 200 the checksum header value is returned as is; a missing header gives null, not
			// an error.
			Header checksum = response.getFirstHeader(LimelightConstants.X_AGILE_CHECKSUM);
			if (checksum == null) {
				return null;
			}
			return checksum.getValue();
		} catch (LimelightException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LimelightException(LimelightError.UNKOWN, pErrmsg, ex);
		} finally {
			// The abort runs on every path, success included, and releases the connection once the
			// headers have been read. The response body of a successful post is never consumed,
			// and a sent HttpPost cannot be reused.
			pHttpPost.abort();
		}
	}

	/**
	 * Extract and trim an error message from a response.
	 * @param pResponse The response
	 * @return Error message or empty string
	 */
	static String getPrintableResponseBody(HttpResponse pResponse) {
		// A body is read only when its length is known and positive. A chunked body (length -1),
		// an empty body or any read failure gives an empty string.
		if (pResponse.getEntity().getContentLength() > 0) {
			try {
				return trimAndStripLineBreaks(EntityUtils.toString(pResponse.getEntity()));
			} catch (Exception ignore) {
				/* Don't care */
			}
		}
		return "";
	}

	/**
	 * Trim and strip string from line breaks.
	 */
	static String trimAndStripLineBreaks(String pVal) {
		if (pVal == null) {
			return null;
		} else {
			// Example: "  a\r\nb\n " becomes "a¶b". Trimming removes the outer breaks, then each
			// inner CRLF, LF or CR becomes one pilcrow, with CRLF listed first so it counts as one
			// break, keeping the message on one log line.
			return pVal.trim().replaceAll("\\r\\n|\\n|\\r", "\u00b6");
		}
	}

	/**
	 * Delete all files in the current directory at hand.
	 * @param pPath
	 * @throws LimelightException
	 */
	private void deleteAllFiles(String pPath) throws LimelightException {
		for (;;) {
			// Always asks for the first page (cookie ZERO) again after deleting, because deleted
			// entries change the listing, and stops only when a listing comes back empty. A
			// failing deleteFile propagates and ends the loop.
			FileListResponse part = listFile(pPath, mConfig.getPageSize(), BigInteger.ZERO, false);
			ArrayList<FileObject> list = part.getList();
			if (list.isEmpty()) {
				break;
			}
			for (FileObject f : list) {
				deleteFile(f.getPath());
			}
		}
	}

	/**
	 * The list operation to use (dirs/files) for paged listing.
	 */
	private abstract class ListOp {

		/**
		 * Set once per listing and read by each page request, so all pages of a listing use the
		 * same path and stat flag.
		 */
		protected final String mPath;
		protected final boolean mStat;

		/**
		 * Constructor.
		 * 
		 * @param pPath Path.
		 * @param pStat Whether to request stats.
		 */
		public ListOp(String pPath, boolean pStat) {
			mPath = pPath;
			mStat = pStat;
		}

		/**
		 * List page.
		 * @param pCookie The cookie.
		 * @return Response.
		 * @throws LimelightException
		 */
		public abstract FileListResponse list(BigInteger pCookie) throws LimelightException;
	}

	/**
	 * List directory operation.
	 */
	private class ListDirOp extends ListOp {

		/**
		 * Constructor
		 */
		public ListDirOp(String pPath, boolean pStat) {
			super(pPath, pStat);
		}

		@Override
		public FileListResponse list(BigInteger pCookie) throws LimelightException {
			// The page size comes from the configuration on every call, not from the caller.
			return listDir(mPath, mConfig.getPageSize(), pCookie, mStat);
		}
	}

	/**
	 * List directory files operation.
	 */
	private class ListFileOp extends ListOp {

		/**
		 * Constructor
		 */
		public ListFileOp(String pPath, boolean pStat) {
			super(pPath, pStat);
		}

		@Override
		public FileListResponse list(BigInteger pCookie) throws LimelightException {
			return listFile(mPath, mConfig.getPageSize(), pCookie, mStat);
		}
	}

	/**
	 * List all elements.
	 * @param pOp Operation.
	 * @param pResult Maybe provided result list (or null).
	 * @return Result list provided by caller or new one on demand.
	 * @throws LimelightException If one of the paged requests failed.
	 */
	private ArrayList<FileObject> listAll(ListOp pOp, ArrayList<FileObject> pResult) throws LimelightException {
		ArrayList<FileObject> res = pResult;
		// Starts with cookie ZERO and keeps requesting while the server returns a positive cookie;
		// a null or zero cookie marks the last page. Example: pages that return cookies 7, 12 and
		// 0 mean three requests, sent with 0, 7 and 12.
		BigInteger cookie = BigInteger.ZERO;
		do {
			FileListResponse part = pOp.list(cookie);
			cookie = part.getCookie();
			if (res == null) {
				// With no caller list, the first page's own list becomes the result, and later
				// pages are appended to it.
				res = part.getList();
			} else {
				res.addAll(part.getList());
			}
		} while (cookie != null && cookie.compareTo(BigInteger.ZERO) > 0);
		// Guarantees a non-null result even if the first page's list was null.
		return res == null ? new ArrayList<FileObject>() : res;
	}

	/**
	 * Do full dir listing.
	 */
	private ArrayList<FileObject> list(String pPath, boolean pStat, ArrayList<FileObject> pRes) throws LimelightException {
		// Directories are listed before files, and both are appended to one list, so for one path
		// the directories come first.
		ArrayList<FileObject> res = listAll(new ListDirOp(pPath, pStat), pRes);
		return listAll(new ListFileOp(pPath, pStat), res);
	}

}
