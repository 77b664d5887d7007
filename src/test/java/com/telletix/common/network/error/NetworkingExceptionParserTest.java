/*
 * Tests that NetworkingExceptionParser.handleNetworkingException turns a failure's cause chain
 * into a thrown NetworkingException, or returns normally when no rule matches. A thrown exception
 * carries a reason, a message made of the reason and the root cause's message, and a chosen cause.
 * Cases build chains with chain and check them through assertReported. Some cases take real JDK
 * exceptions from a trust manager or from a closed loopback port. The last test checks two
 * subclass hooks: the first runs ahead of the built-in rules, and the second runs only when none
 * of them matched.
 */
package com.telletix.common.network.error;

import static com.telletix.common.network.error.NetworkingException.NetworkingExceptionReason.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

import com.telletix.common.network.error.NetworkingException.NetworkingExceptionReason;

class NetworkingExceptionParserTest {

    /** Links the throwables, outermost first, into one cause chain and returns the outermost. */
    private static Throwable chain(final Throwable... throwables) {
        // Starting at 1 makes each element the cause of the one before it, so chain(a, b, c)
        // yields a → b → c and returns a. initCause throws IllegalStateException if a cause is
        // already set, so only the last element may be built with a cause.
        for (int i = 1; i < throwables.length; i++) {
            throwables[i - 1].initCause(throwables[i]);
        }
        return throwables[0];
    }

    private static void assertReported(final NetworkingExceptionParser parser, final Throwable failure,
            final NetworkingExceptionReason reason, final String rootMessage, final Throwable cause) {
        // assertThrows fails the test if the parser returns normally.
        NetworkingException reported = assertThrows(NetworkingException.class, () -> parser.handleNetworkingException(failure));
        assertEquals(reason, reported.getReason());
        // The expected message is the reason's string form, a colon and the root message, for
        // example UNKNOWN_HOST with "nohost.invalid".
        assertEquals(reason + ": " + rootMessage, reported.getMessage());
        // assertSame checks identity, and a null argument means the reported exception must have
        // no cause.
        assertSame(cause, reported.getCause());
    }

    private static void assertReported(final Throwable failure, final NetworkingExceptionReason reason,
            final String rootMessage, final Throwable cause) {
        // Uses a fresh parser with no overridden hooks.
        assertReported(new NetworkingExceptionParser(), failure, reason, rootMessage, cause);
    }

    @Test
    void unknownHost() {
        assertReported(new IOException("fetch failed", new UnknownHostException("nohost.invalid")),
                UNKNOWN_HOST, "nohost.invalid", null);
    }

    @Test
    void certificateNameMismatch() {
        // The root cause is also a CertificateException, so this rule must precede the generic one.
        CertificateException mismatch = new CertificateException("No subject alternative DNS name matching example.com found.");
        // Here the reported cause must be the mismatch exception itself.
        assertReported(chain(new SSLHandshakeException("handshake"), mismatch),
                CERTIFICATE_NAME_VALIDATION_FAILED, mismatch.getMessage(), mismatch);
        // A bare SSLPeerUnverifiedException with no cause maps to the same reason.
        assertReported(new SSLPeerUnverifiedException("peer not authenticated"),
                CERTIFICATE_NAME_VALIDATION_FAILED, "peer not authenticated", null);
    }

    @Test
    void expiredCertificateWinsOverGenericCertificateRule() {
        // The expired exception is the root under a generic CertificateException, and the reported
        // cause is expected to be null.
        assertReported(chain(new SSLHandshakeException("handshake"), new CertificateException("validation"),
                new CertificateExpiredException("NotAfter: 2020-01-01")), CERTIFICATE_EXPIRED, "NotAfter: 2020-01-01", null);
    }

    /** Checks a certificate from the JDK's cacerts against a trust store that holds another one. */
    private static CertificateException untrustedBy(final String trustManagerAlgorithm) throws Exception {
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        // Needs at least two entries, because the first and second aliases are both used below.
        List<String> aliases = Collections.list(cacerts.aliases());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null sets up an empty store before the single entry is added.
        trusted.load(null, null);
        trusted.setCertificateEntry("trusted", cacerts.getCertificate(aliases.get(0)));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
        factory.init(trusted);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        // The second cacerts entry is not in the trusted store, so checkServerTrusted throws.
        X509Certificate[] untrusted = {(X509Certificate) cacerts.getCertificate(aliases.get(1))};
        return assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(untrusted, "RSA"));
    }

    @Test
    void untrustedCertificate() throws Exception {
        // A mutable list, because two JDK-produced failures are appended below.
        List<Throwable> failures = new ArrayList<>(List.of(
                new CertPathBuilderException("Unable to find certificate chain"),
                new CertPathValidatorException("Path does not chain with any of the trust anchors")));
        // The JDK's own ValidatorException "No trusted certificate found", and its SunCertPathBuilderException.
        failures.add(untrustedBy("SunX509"));
        failures.add(untrustedBy("PKIX"));
        // The expected message is taken from each failure's root cause, since the JDK's wording is
        // not fixed here.
        for (Throwable failure : failures) {
            assertReported(chain(new SSLHandshakeException("handshake"), failure),
                    CERTIFICATE_NOT_TRUSTED, ExceptionUtils.getRootCause(failure).getMessage(), null);
        }
    }

    @Test
    void timeouts() {
        // The parser tells connect and read timeouts apart by message, so both
        // SocketTimeoutException texts are checked.
        assertReported(new SocketTimeoutException("Connect timed out"), CONNECTION_TIMEOUT, "Connect timed out", null);
        assertReported(new SocketTimeoutException("Read timed out"), READ_TIMEOUT, "Read timed out", null);
        // A ConnectException saying "Connection timed out" also counts as a connect timeout.
        assertReported(new ConnectException("Connection timed out"), CONNECTION_TIMEOUT, "Connection timed out", null);
    }

    @Test
    void refusedConnectionIsMatchedBeforeSocketExceptions() throws IOException {
        int port;
        // Binds an ephemeral loopback port and closes it at once, leaving a port nothing listens
        // on, so the connection below is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        ConnectException refused = assertThrows(ConnectException.class,
                () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
        // ConnectException is a SocketException subclass, so this checks that the refused rule
        // comes before the socket rules.
        assertReported(refused, CONNECTION_REJECTED, refused.getMessage(), null);
    }

    @Test
    void lostConnection() {
        // Each of the three messages is wrapped in an IOException, so the rule has to look at the
        // root cause.
        for (String message : List.of("Connection reset", "Software caused connection abort: recv failed",
                "An established connection was aborted by the software in your host machine")) {
            assertReported(new IOException("read failed", new SocketException(message)), CONNECTION_LOST, message, null);
        }
    }

    @Test
    void otherCertificateFailureReportsOutermostCertificateException() {
        CertificateException outer = new CertificateException("outer");
        // The reported cause is the outermost CertificateException, outer rather than inner, while
        // the message comes from the root IOException.
        assertReported(chain(new SSLHandshakeException("handshake"), outer, new CertificateException("inner"),
                new IOException("bad encoding")), CERTIFICATE_VALIDATION_FAILED, "bad encoding", outer);
    }

    @Test
    void otherHandshakeFailureReportsInnermostHandshakeException() {
        // A SocketException with another message falls through to the handshake rule.
        SSLHandshakeException inner = new SSLHandshakeException("inner");
        // The reported cause is the innermost SSLHandshakeException, inner, and the message comes
        // from the "Broken pipe" root.
        assertReported(chain(new SSLHandshakeException("outer"), inner, new SocketException("Broken pipe")),
                TLS_HANDSHAKE_FAILED, "Broken pipe", inner);
    }

    @Test
    void unrecognisedFailureReturnsNormally() {
        // A root cause with a null message, and a SocketException none of the rules knows.
        assertDoesNotThrow(() -> new NetworkingExceptionParser().handleNetworkingException(new IOException("wrapped", new SocketException())));
    }

    @Test
    void subclassHooks() {
        List<Throwable> reachedLast = new ArrayList<>();
        // An anonymous subclass that overrides both hooks.
        NetworkingExceptionParser parser = new NetworkingExceptionParser() {
            @Override
            protected void handleCustomExceptionsBefore(final Throwable throwable, final Throwable rootCause) {
                // Intercepts an unknown host before the built-in rule, so the reason becomes
                // CERTIFICATE_REVOKED with the message "custom".
                if (rootCause instanceof UnknownHostException) {
                    throw new NetworkingException(CERTIFICATE_REVOKED, "custom");
                }
            }

            @Override
            protected void handleCustomExceptions(final Throwable throwable, final Throwable rootCause) {
                // Records every root cause that reaches the last hook.
                reachedLast.add(rootCause);
            }
        };
        assertReported(parser, new UnknownHostException("nohost.invalid"), CERTIFICATE_REVOKED, "custom", null);
        assertReported(parser, new SocketTimeoutException("Read timed out"), READ_TIMEOUT, "Read timed out", null);
        // Neither earlier case got here: one was thrown by the first hook and the other by the
        // built-in read-timeout rule.
        assertEquals(List.of(), reachedLast);
        IOException unmatched = new IOException("disk full");
        // An IOException root matches no rule, so the parser returns and passes that root to the
        // last hook.
        assertDoesNotThrow(() -> parser.handleNetworkingException(new IOException("wrapped", unmatched)));
        assertEquals(List.of(unmatched), reachedLast);
    }
}
