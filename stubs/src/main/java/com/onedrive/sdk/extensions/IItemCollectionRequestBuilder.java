// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
package com.onedrive.sdk.extensions;

public interface IItemCollectionRequestBuilder {
    IItemCollectionRequest buildRequest();
}
