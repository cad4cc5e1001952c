// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content;

import java.util.List;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

public class BoxApiFolder {
    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    /** The items of the folder; "0" is the root. */
    public BoxRequest<List<BoxItem>> getItemsRequest(String folderId) {
        return new BoxRequestsFolder.GetFolderItems(session, folderId);
    }
}
