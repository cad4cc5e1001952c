// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: its requests go to OneDrive's API v1.0
// (here the replacement standin.onedrive); the Microsoft account's sign-in pages are not rebuilt (OneDriveClient.Builder).
package com.onedrive.sdk.http;

public class OneDriveError {
    private final String code;
    private final String message;

    public OneDriveError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** e.g. "unauthenticated", "itemNotFound" */
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
