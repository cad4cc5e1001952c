// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient {
    public static class Builder {
        public Builder fromConfig(IClientConfig config) {
            return this;
        }

        /** Signs the user in and hands the client to the callback; sign-in cannot be had here, so it fails. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            callback.failure(new ClientException("OneDrive sign-in is not available in this build", null));
        }
    }
}
