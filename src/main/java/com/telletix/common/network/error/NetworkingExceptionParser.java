/*
 * Turns an arbitrary exception into a NetworkingException with a reason category by walking its
 * cause chain and testing the innermost cause against known JDK networking and certificate
 * exception types and message texts. Checks run in a fixed order and the first match throws. A
 * subclass hook runs before them and another after, and the last built-in checks search the whole
 * chain for certificate or TLS handshake exceptions.
 */
package com.telletix.common.network.error;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkingExceptionParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkingExceptionParser.class);

    // throwable is the exception that can be surfaced to the user, root cause is the last throwable in its cause chain
    public void handleNetworkingException(final Throwable throwable) {
        LOGGER.debug("handleNetworkingException", throwable);

        // Commons Lang lists the throwable first and then each cause in turn, so the last element
        // is the innermost cause; a null throwable gives an empty list and the next line then
        // fails, so the argument must be non-null.
        List<Throwable> throwables = ExceptionUtils.getThrowableList(throwable);
        Throwable rootCause = throwables.get(throwables.size() - 1);
        // Null messages become an empty string so the contains checks below never throw; an empty
        // message matches none of the text-based cases.
        String rootCauseMessage = StringUtils.defaultString(rootCause.getMessage());

        // Runs before any built-in classification so a subclass can throw its own
        // NetworkingException first; if it returns, normal parsing continues.
        handleCustomExceptionsBefore(throwable, rootCause);

        if (rootCause instanceof UnknownHostException) {
            LOGGER.info("Unknown host: {}", rootCauseMessage);
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.UNKNOWN_HOST, rootCauseMessage);
        }
        // Hostname mismatch is detected only by message text; this check precedes the expired
        // check, so a CertificateExpiredException whose message held one of these phrases is
        // classified here.
        if (rootCause instanceof CertificateException && (
                rootCauseMessage.contains("No subject alternative names matching") ||
                        rootCauseMessage.contains("No subject alternative DNS name matching") ||
                        rootCauseMessage.contains("No name matching") ||
                        rootCauseMessage.contains("No subject alternative names present") ||
                        rootCauseMessage.contains("No name found matching") ||
						rootCauseMessage.contains("No subject alternative name found matching"))) {
            LOGGER.info("Non matching hostname: {}", rootCauseMessage);
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CERTIFICATE_NAME_VALIDATION_FAILED, rootCauseMessage, rootCause);
        }
        if (rootCause instanceof SSLPeerUnverifiedException) {
            LOGGER.info("Non matching hostname: {}", rootCauseMessage);
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CERTIFICATE_NAME_VALIDATION_FAILED, rootCauseMessage);
        }
        if (rootCause instanceof CertificateExpiredException) {
            LOGGER.info("Certificate expired: {}", rootCauseMessage);
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CERTIFICATE_EXPIRED, rootCauseMessage);
        }
        // Java binds && tighter than ||, so this is four alternatives: the validator class with
        // its message, the cert-path builder class by name alone whatever its message, and the two
        // CertPath exception types each with their own message.
        if (rootCause.getClass().getName().equals("sun.security.validator.ValidatorException") &&
                rootCauseMessage.contains("No trusted certificate found") ||
                rootCause.getClass().getName().equals("sun.security.provider.certpath.SunCertPathBuilderException")
                        ||
                rootCause instanceof CertPathBuilderException &&
                        rootCauseMessage.contains("Unable to find certificate chain") ||
                rootCause instanceof CertPathValidatorException &&
                        rootCauseMessage.contains("Path does not chain with any of the trust anchors")) {
            LOGGER.info("Certificate not trusted: {}", rootCauseMessage);
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CERTIFICATE_NOT_TRUSTED, rootCauseMessage);
        }
        if (rootCause instanceof SocketTimeoutException) {
            // Matched case-insensitively, so "Connect timed out" counts as a connection timeout;
            // any other timeout message, e.g. "Read timed out", is treated as a read timeout.
            if (StringUtils.containsIgnoreCase(rootCauseMessage, "connect timed out")) {
                LOGGER.info("Connection timeout: {}", rootCauseMessage);
                throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CONNECTION_TIMEOUT, rootCauseMessage);
            } else {
                LOGGER.info("Read timeout: {}", rootCauseMessage);
                throw new NetworkingException(NetworkingException.NetworkingExceptionReason.READ_TIMEOUT, rootCauseMessage);
            }
        }
        if (rootCause instanceof ConnectException) {
            // This match is case-sensitive; any ConnectException without the phrase, such as
            // "Connection refused", becomes CONNECTION_REJECTED.
            if (rootCauseMessage.contains("Connection timed out")) {
                LOGGER.info("Connection timeout: {}", rootCauseMessage);
                throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CONNECTION_TIMEOUT, rootCauseMessage);
            } else {
                LOGGER.info("Connection rejected: {}", rootCauseMessage);
                throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CONNECTION_REJECTED, rootCauseMessage);
            }
        }
        // ConnectException is a SocketException but always throws above, so only other socket
        // errors reach here; a message without these three phrases falls through to the chain-wide
        // checks.
        if (rootCause instanceof SocketException) {
            if (rootCauseMessage.contains("An established connection was aborted by the software in your host machine") ||
                    rootCauseMessage.contains("Software caused connection abort") ||
                    rootCauseMessage.contains("Connection reset")) {
                LOGGER.info("Connection lost: {}", rootCauseMessage);
                throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CONNECTION_LOST, rootCauseMessage);
            }
        }

        // Unlike the root-cause checks, this scans the whole chain and takes the outermost
        // CertificateException, while the reported message still comes from the root cause.
        CertificateException certificateException = getFirstException(throwables, CertificateException.class);
        if (certificateException != null) {
            LOGGER.info("Certificate validation failed: {}", certificateException.getMessage());
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.CERTIFICATE_VALIDATION_FAILED, rootCauseMessage, certificateException);
        }

        // must be after certificate checks to avoid catching their exceptions
        SSLHandshakeException sslHandshakeException = getLatestException(throwables, SSLHandshakeException.class);
        if (sslHandshakeException != null) {
            LOGGER.info("TLS handshake failed: {}", sslHandshakeException.getMessage());
            throw new NetworkingException(NetworkingException.NetworkingExceptionReason.TLS_HANDSHAKE_FAILED, rootCauseMessage, sslHandshakeException);
        }

        // subclasses can parse the remaining exceptions here

        handleCustomExceptions(throwable, rootCause);
    }

    // optional method which can be overriden by subclasses to parse custom exception before common parsing starts
    protected void handleCustomExceptionsBefore(final Throwable throwable, final Throwable rootCause) {
    }

    /**
     * Last hook for subclasses; if it returns without throwing, handleNetworkingException returns
     * normally, so callers cannot rely on an exception being raised.
     */
    protected void handleCustomExceptions(final Throwable throwable, final Throwable rootCause) {
    }

    /**
     * Searches from the end of the chain and returns the innermost instance of the type, or null
     * if none; e.g. for [A, B, C] where B and C match, it returns C.
     */
    protected <T> T getLatestException(List<Throwable> throwables, Class<T> clazz) {
        for (int i = throwables.size() - 1; i >= 0; i--) {
            if (clazz.isInstance(throwables.get(i))) {
                return (T) throwables.get(i);
            }
        }
        return null;
    }

    /**
     * Searches from the start and returns the outermost instance of the type, or null if none;
     * e.g. for [A, B, C] where B and C match, it returns B.
     */
    protected <T> T getFirstException(List<Throwable> throwables, Class<T> clazz) {
        for (int i = 0; i < throwables.size(); i++) {
            if (clazz.isInstance(throwables.get(i))) {
                return (T) throwables.get(i);
            }
        }
        return null;
    }
}
