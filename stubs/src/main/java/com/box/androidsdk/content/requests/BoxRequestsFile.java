// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxDownload;

public class BoxRequestsFile {
    public static class DownloadThumbnail extends BoxRequest<BoxDownload> {
        public enum Format { JPG }

        public DownloadThumbnail setFormat(Format format) { return this; }
        public DownloadThumbnail setMinWidth(int width) { return this; }
        public DownloadThumbnail setMinHeight(int height) { return this; }
        public DownloadThumbnail setMaxWidth(int width) { return this; }
        public DownloadThumbnail setMaxHeight(int height) { return this; }
    }
}
