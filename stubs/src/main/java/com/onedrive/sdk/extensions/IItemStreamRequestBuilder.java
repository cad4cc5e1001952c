// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: its requests go to OneDrive's API v1.0
// (here the replacement standin.onedrive); the Microsoft account's sign-in pages are not rebuilt (OneDriveClient.Builder).
package com.onedrive.sdk.extensions;

public interface IItemStreamRequestBuilder {
    IItemStreamRequest buildRequest();
}
