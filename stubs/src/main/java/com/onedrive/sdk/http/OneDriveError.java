// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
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
