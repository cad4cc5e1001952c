// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: its requests go to OneDrive's API v1.0
// (here the replacement standin.onedrive); the Microsoft account's sign-in pages are not rebuilt (OneDriveClient.Builder).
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
