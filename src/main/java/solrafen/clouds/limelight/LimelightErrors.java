/*
 * Classifies Limelight failures for the transfer layer: isRecoverable decides whether an error may
 * be retried, and translateToTrap turns client exceptions into TrapException. TRANSLATOR exposes
 * that translation to the job framework, and unmatched cases fall back to
 * HttpErrors.hasRecoverableCause.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpStatus;

public class LimelightErrors extends HttpErrors {

	public static final ErrorTranslator TRANSLATOR =
			new ErrorTranslator() {
				@Override
				public Throwable translate(Throwable t) {
					return translateToTrap(t);
				}
	};

	/**
	 * SSL peer failures and incomplete reads count as recoverable at once. A BrowseException is
	 * unwrapped one level so its Limelight cause is examined. Server errors, EXPIRED_TOKEN and
	 * HTTP 500 or 503 responses are recoverable, while a 404 response skips the switch and is left
	 * to hasRecoverableCause.
	 */
	public static boolean isRecoverable(Throwable throwable) {
		if (throwable instanceof SSLPeerUnverifiedException) {
			return true;
		} else if (throwable instanceof BaseReadJob.IncompleteRead) {
			return true;
		}
		if (throwable instanceof BrowseException && throwable.getCause() != null) {
			// allows for checking HTTP response exceptions
			throwable = throwable.getCause();
		}
		if (throwable instanceof LimelightException.ServerError) {
			return true;
		}
		if (throwable instanceof LimelightException) {
			if (((LimelightException)throwable).getError() == LimelightError.EXPIRED_TOKEN) {
				return true;
			}
		}
		if (throwable instanceof LimelightException.HttpResponseException) {
			LimelightException.HttpResponseException ex = (LimelightException
					.HttpResponseException) throwable;
			switch (ex.getHttpStatus()) {
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					return true;
				default:
					break;
			}
		}
		return hasRecoverableCause(throwable);
	}

	/**
	 * Only CANNOT_LOGIN becomes an invalid-login trap with a fixed message; every other error is a
	 * TRANSFER_ERROR carrying the exception's string form.
	 */
	public static TrapException translateToTrap(LimelightException exception) {
		switch (exception.getError()) {
			case CANNOT_LOGIN:
				return new TrapException(TrapError.INVALID_LOGIN_PASSWORD, "Access Denied",
						exception);
			default:
				return new TrapException(TrapError.TRANSFER_ERROR,
						String.valueOf(exception), exception);
		}
	}

	/**
	 * Throwables that are not LimelightException are returned unchanged.
	 */
	public static Throwable translateToTrap(Throwable throwable) {
		if (throwable instanceof LimelightException) {
			return translateToTrap((LimelightException) throwable);
		}
		return throwable;
	}


}
