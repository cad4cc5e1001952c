// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiUser {
    private final BoxSession session;

    public BoxApiUser(BoxSession session) {
        this.session = session;
    }

    /** GET /users/me. */
    public BoxRequest<BoxUser> getCurrentUserInfoRequest() {
        return new BoxRequest<BoxUser>(session, BoxRequest.API + "/users/me") {
            @Override
            protected BoxUser read(HttpURLConnection connection) throws IOException, JSONException {
                return new BoxUser(json(connection));
            }
        };
    }
}
