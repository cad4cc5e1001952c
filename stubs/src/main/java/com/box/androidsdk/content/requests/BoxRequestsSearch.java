// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.requests;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsSearch {
    /** GET /search?query=...: one page of the items found. */
    public static class Search extends BoxRequest<List<BoxItem>> {
        public Search(BoxSession session, String query) {
            super(session, API + "/search");
            this.query.put("query", query);
        }

        public Search limitFileExtensions(String[] extensions) {
            query.put("file_extensions", String.join(",", extensions));
            return this;
        }

        public Search setOffset(int offset) {
            query.put("offset", String.valueOf(offset));
            return this;
        }

        public Search setLimit(int limit) {
            query.put("limit", String.valueOf(limit));
            return this;
        }

        @Override
        protected List<BoxItem> read(HttpURLConnection connection) throws IOException, JSONException {
            return items(json(connection));
        }
    }
}
