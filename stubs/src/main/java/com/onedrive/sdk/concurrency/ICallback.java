// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<T> {
    void success(T result);

    void failure(ClientException ex);
}
