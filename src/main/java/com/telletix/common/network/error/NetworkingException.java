/*
 * Carries a networking failure as an unchecked exception tagged with a category from the nested
 * enum, so callers can branch on getReason() instead of parsing the message.
 */
package com.telletix.common.network.error;

public class NetworkingException extends RuntimeException {

	private final NetworkingExceptionReason reason;

	public NetworkingException(final NetworkingExceptionReason reason, final String message) {
		// The message is prefixed with the reason, e.g. READ_TIMEOUT and "x" give "READ_TIMEOUT:
		// x".
		super(reason + ": " + message);
		this.reason = reason;
	}

	public NetworkingException(final NetworkingExceptionReason reason, final String message, Throwable cause) {
		super(reason + ": " + message, cause);
		this.reason = reason;
	}

	public NetworkingExceptionReason getReason() {
		return reason;
	}

	public enum NetworkingExceptionReason {
		UNKNOWN_HOST,
		CONNECTION_REJECTED,
		CONNECTION_TIMEOUT,
		READ_TIMEOUT,
		CONNECTION_LOST,
		TLS_HANDSHAKE_FAILED,
		CERTIFICATE_NAME_VALIDATION_FAILED,
		CERTIFICATE_NOT_TRUSTED,
		CERTIFICATE_EXPIRED,
		CERTIFICATE_VALIDATION_FAILED,
		CERTIFICATE_REVOKED,
	}
}
