// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content;

import java.util.List;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiFolder {
    public BoxApiFolder(BoxSession session) {
    }

    /** The items of the folder; "0" is the root. */
    public BoxRequest<List<BoxItem>> getItemsRequest(String folderId) {
        return new BoxRequest<>();
    }
}
