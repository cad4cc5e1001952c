// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content;

import java.io.File;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFile;

public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    /** Downloads the file into the target directory, under its name in Box. */
    public BoxRequest<BoxDownload> getDownloadRequest(File target, String fileId) {
        return new BoxRequestsFile.DownloadFile(session, target, fileId);
    }

    /** Downloads the file's thumbnail into the target file. */
    public BoxRequestsFile.DownloadThumbnail getDownloadThumbnailRequest(File target, String fileId) {
        return new BoxRequestsFile.DownloadThumbnail(session, target, fileId);
    }
}
