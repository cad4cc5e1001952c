// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsSearch;

public class BoxApiSearch {
    private final BoxSession session;

    public BoxApiSearch(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsSearch.Search getSearchRequest(String query) {
        return new BoxRequestsSearch.Search(session, query);
    }
}
