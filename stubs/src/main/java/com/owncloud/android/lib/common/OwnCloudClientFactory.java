// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

import com.owncloud.android.lib.common.network.NetworkUtils;

public class OwnCloudClientFactory {
    /** A client of the server at uri (e.g. https://host/owncloud), with https going through the known-servers trust. */
    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        try {
            NetworkUtils.registerAdvancedSslContext(true, context);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to set up https: " + e, e);
        }
        return new OwnCloudClient(uri, followRedirects);
    }
}
