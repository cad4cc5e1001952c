// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common.network;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/** The server's certificate is not trusted; tells why, and carries the certificate so the user may accept it. */
public class CertificateCombinedException extends RuntimeException {
    private final X509Certificate serverCertificate;
    private String hostInUrl;
    private CertificateExpiredException certificateExpiredException;
    private CertificateNotYetValidException certificateNotYetValidException;
    private CertPathValidatorException certPathValidatorException;
    private SSLPeerUnverifiedException sslPeerUnverifiedException;
    private Exception otherCertificateException;

    public CertificateCombinedException(X509Certificate serverCertificate) {
        super("The server certificate is not trusted: " + serverCertificate.getSubjectX500Principal());
        this.serverCertificate = serverCertificate;
    }

    public X509Certificate getServerCertificate() { return serverCertificate; }
    public String getHostInUrl() { return hostInUrl; }
    public void setHostInUrl(String hostInUrl) { this.hostInUrl = hostInUrl; }
    public CertificateExpiredException getCertificateExpiredException() { return certificateExpiredException; }
    public void setCertificateExpiredException(CertificateExpiredException e) { certificateExpiredException = e; }
    public CertificateNotYetValidException getCertificateNotYetValidException() { return certificateNotYetValidException; }
    public void setCertificateNotYetValidException(CertificateNotYetValidException e) { certificateNotYetValidException = e; }
    public CertPathValidatorException getCertPathValidatorException() { return certPathValidatorException; }
    public void setCertPathValidatorException(CertPathValidatorException e) { certPathValidatorException = e; }
    /**
     * Neither of these has a setter here, so both always stay null; the library's class has
     * setters for them as well.
     */
    public SSLPeerUnverifiedException getSslPeerUnverifiedException() { return sslPeerUnverifiedException; }
    public Exception getOtherCertificateException() { return otherCertificateException; }
}
