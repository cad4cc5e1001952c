// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** A file or folder in Box, from its JSON. */
public class BoxItem {
    protected final JSONObject json;

    public BoxItem(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    /** Null when the answer left the size out. */
    public Long getSize() {
        return json.has("size") ? json.optLong("size") : null;
    }

    /** Null when the answer left the date out. */
    public Date getCreatedAt() {
        try {
            return json.has("created_at") ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(json.optString("created_at")) : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
