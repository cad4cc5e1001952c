// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content;

import java.io.File;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFile;

public class BoxApiFile {
    public BoxApiFile(BoxSession session) {
    }

    /** Downloads the file into the target directory. */
    public BoxRequest<BoxDownload> getDownloadRequest(File target, String fileId) {
        return new BoxRequest<>();
    }

    /** Downloads the file's thumbnail into the target file. */
    public BoxRequestsFile.DownloadThumbnail getDownloadThumbnailRequest(File target, String fileId) {
        return new BoxRequestsFile.DownloadThumbnail();
    }
}
