// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

public class BoxFolder extends BoxItem {
    public BoxFolder(JSONObject json) {
        super(json);
    }
}
