// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.requests;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsFolder {
    /** GET /folders/ID/items: every item, with the fields the models read, in pages from each offset up to the folder's total_count. */
    public static class GetFolderItems extends BoxRequest<List<BoxItem>> {
        private int totalCount;

        public GetFolderItems(BoxSession session, String folderId) {
            super(session, API + "/folders/" + folderId + "/items");
            query.put("fields", "type,id,name,size,created_at,modified_at");
            query.put("limit", "1000");
        }

        @Override
        public List<BoxItem> send() throws BoxException {
            List<BoxItem> items = new ArrayList<>();
            do {
                query.put("offset", String.valueOf(items.size()));
                List<BoxItem> page = super.send();
                if (page.isEmpty()) break;
                items.addAll(page);
            } while (items.size() < totalCount);
            return items;
        }

        @Override
        protected List<BoxItem> read(HttpURLConnection connection) throws IOException, JSONException {
            JSONObject page = json(connection);
            totalCount = page.getInt("total_count");
            return items(page);
        }
    }
}
