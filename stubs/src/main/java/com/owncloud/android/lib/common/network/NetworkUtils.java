// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common.network;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Only registering the https factory is present here; the library also has calls that add an
 * accepted certificate to the known-servers store, so this stub only reads the store file.
 */
public class NetworkUtils {
    private static final String LOCAL_TRUSTSTORE_FILENAME = "knownServers.bks";
    private static final String LOCAL_TRUSTSTORE_PASSWORD = "password";

    /** The certificates the user accepted, from filesDir/knownServers.bks; loaded with the socket factory. */
    private static KeyStore mKnownServersStore;
    private static AdvancedSslSocketFactory mAdvancedSslSocketFactory;

    /** Registers (or unregisters) as commons-httpclient's https the socket factory that also trusts the known servers. */
    public static void registerAdvancedSslContext(boolean register, Context context) throws GeneralSecurityException, IOException {
        boolean registered = Protocol.getProtocol("https").getSocketFactory() instanceof AdvancedSslSocketFactory;
        if (register && !registered) {
            Protocol.registerProtocol("https", new Protocol("https", getAdvancedSslSocketFactory(context), 443));
        } else if (!register && registered) {
            Protocol.unregisterProtocol("https");
        }
    }

    private static synchronized AdvancedSslSocketFactory getAdvancedSslSocketFactory(Context context) throws GeneralSecurityException, IOException {
        if (mAdvancedSslSocketFactory == null) {
            if (mKnownServersStore == null) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                File file = new File(context.getFilesDir(), LOCAL_TRUSTSTORE_FILENAME);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        store.load(in, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
                    }
                } else {
                    store.load(null, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
                }
                mKnownServersStore = store;
            }
            mAdvancedSslSocketFactory = new AdvancedSslSocketFactory(mKnownServersStore);
        }
        return mAdvancedSslSocketFactory;
    }

    private static class AdvancedSslSocketFactory implements SecureProtocolSocketFactory {
        private final KeyStore knownServers;
        private SSLSocketFactory sslSocketFactory;

        AdvancedSslSocketFactory(KeyStore knownServers) {
            this.knownServers = knownServers;
        }

        /** Set up at the first https connection. */
        private synchronized SSLSocketFactory sslSocketFactory() throws IOException {
            if (sslSocketFactory == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{new KnownServersTrustManager((X509TrustManager) tmf.getTrustManagers()[0], knownServers)}, null);
                    sslSocketFactory = sslContext.getSocketFactory();
                } catch (GeneralSecurityException e) {
                    throw new IOException("Failed to set up TLS: " + e, e);
                }
            }
            return sslSocketFactory;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return createSocket(host, port, null, 0, new HttpConnectionParams());
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(host, port, localAddress, localPort, new HttpConnectionParams());
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
            Socket socket = sslSocketFactory().createSocket();
            if (localAddress != null) socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
            return handshake((SSLSocket) socket, host);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return handshake((SSLSocket) sslSocketFactory().createSocket(socket, host, port, autoClose), host);
        }

        private static Socket handshake(SSLSocket socket, String host) throws IOException {
            try {
                socket.startHandshake();
                return socket;
            } catch (SSLException e) {
                socket.close();
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof CertificateCombinedException) ((CertificateCombinedException) t).setHostInUrl(host);
                }
                throw e;
            }
        }
    }

    /** Trusts what the system trusts, and the certificates in the known-servers store. */
    private static class KnownServersTrustManager implements X509TrustManager {
        private final X509TrustManager system;
        private final KeyStore knownServers;

        KnownServersTrustManager(X509TrustManager system, KeyStore knownServers) {
            this.system = system;
            this.knownServers = knownServers;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                system.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (isKnown(chain[0])) return;
                CertificateCombinedException combined = new CertificateCombinedException(chain[0]);
                try {
                    // Only one reason is recorded: an expired or not yet valid certificate skips
                    // the path reason, whereas the library records both.
                    chain[0].checkValidity();
                    Throwable t = e;
                    while (t != null && !(t instanceof CertPathValidatorException)) t = t.getCause();
                    // When no CertPathValidatorException lies among the causes, one is made from
                    // the failure, whereas the library records the failure as the other
                    // certificate exception.
                    combined.setCertPathValidatorException(t != null ? (CertPathValidatorException) t : new CertPathValidatorException(e.getMessage(), e));
                } catch (CertificateExpiredException expired) {
                    combined.setCertificateExpiredException(expired);
                } catch (CertificateNotYetValidException notYetValid) {
                    combined.setCertificateNotYetValidException(notYetValid);
                }
                // The combined exception is thrown wrapped in a CertificateException, and
                // handshake finds it among the causes of the SSLException to set the host; the
                // library throws it as is.
                throw new CertificateException(combined);
            }
        }

        private boolean isKnown(X509Certificate certificate) {
            try {
                return knownServers.getCertificateAlias(certificate) != null;
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }
}
