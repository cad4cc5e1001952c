// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common.operations;

import com.owncloud.android.lib.common.OwnCloudClient;

public abstract class RemoteOperation {
    /** Runs the operation on the calling thread; a failure is reported in the result, not thrown. */
    public RemoteOperationResult execute(OwnCloudClient client) {
        try {
            return run(client);
        } catch (Exception e) {
            return new RemoteOperationResult(e);
        }
    }

    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;
}
