// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.ClientException;

/** An error answered by the OneDrive service. */
public class OneDriveServiceException extends ClientException {
    private final OneDriveError serviceError;

    public OneDriveServiceException(OneDriveError serviceError) {
        super(serviceError.getCode() + ": " + serviceError.getMessage(), null);
        this.serviceError = serviceError;
    }

    public OneDriveError getServiceError() {
        return serviceError;
    }
}
