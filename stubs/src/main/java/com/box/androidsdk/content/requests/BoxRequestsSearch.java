// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.requests;

import java.util.List;

import com.box.androidsdk.content.models.BoxItem;

public class BoxRequestsSearch {
    public static class Search extends BoxRequest<List<BoxItem>> {
        public Search limitFileExtensions(String[] extensions) { return this; }
        public Search setOffset(int offset) { return this; }
        public Search setLimit(int limit) { return this; }
    }
}
