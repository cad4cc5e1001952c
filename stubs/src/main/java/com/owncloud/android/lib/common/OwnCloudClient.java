// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common;

import android.net.Uri;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/** The HTTP client of one server at baseUri; its WebDAV tree lives under baseUri/remote.php/webdav. */
public class OwnCloudClient extends HttpClient {
    private final Uri baseUri;
    private final boolean followRedirects;
    private OwnCloudCredentials credentials;

    OwnCloudClient(Uri baseUri, boolean followRedirects) {
        super(new MultiThreadedHttpConnectionManager());
        this.baseUri = baseUri;
        this.followRedirects = followRedirects;
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    public String getWebdavUri() {
        return baseUri + "/remote.php/webdav";
    }

    public OwnCloudCredentials getCredentials() {
        return credentials;
    }

    /** Basic credentials, sent with every request; null for anonymous access. */
    public void setCredentials(OwnCloudCredentials credentials) {
        this.credentials = credentials;
        getParams().setAuthenticationPreemptive(credentials != null);
        getState().clearCredentials();
        if (credentials != null) {
            getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                    credentials.username == null ? "" : credentials.username, credentials.password));
        }
    }

    /** in milliseconds */
    public int getConnectionTimeout() {
        return getHttpConnectionManager().getParams().getConnectionTimeout();
    }

    public void setConnectionTimeout(int connectionTimeout) {
        getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
    }

    /** Runs the method and returns the HTTP status. */
    @Override
    public int executeMethod(HttpMethod method) throws IOException {
        // commons-httpclient can follow redirects only for requests without a body
        if (!(method instanceof EntityEnclosingMethod)) method.setFollowRedirects(followRedirects);
        return super.executeMethod(method);
    }
}
