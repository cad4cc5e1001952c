// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.resources.files;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.GetMethod;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

/** Downloads the file remotePath to targetFolder + remotePath. */
public class DownloadRemoteFileOperation extends RemoteOperation {
    private final String remotePath;
    private final String targetFolder;

    public DownloadRemoteFileOperation(String remotePath, String targetFolder) {
        this.remotePath = remotePath;
        this.targetFolder = targetFolder;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        // a file's path; a trailing slash names no other file
        String path = remotePath.endsWith("/") ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
        GetMethod get = new GetMethod(client.getWebdavUri() + Uri.encode(path, "/"));
        try {
            int status = client.executeMethod(get);
            if (status == 200) {
                File target = new File(targetFolder + path);
                target.getParentFile().mkdirs();
                try (InputStream in = get.getResponseBodyAsStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
                } catch (IOException e) {
                    target.delete();
                    throw e;
                }
            }
            return new RemoteOperationResult(status, null);
        } finally {
            get.releaseConnection();
        }
    }
}
