// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common;

/** HTTP Basic credentials. */
public class OwnCloudCredentials {
    final String username;
    final String password;

    OwnCloudCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
