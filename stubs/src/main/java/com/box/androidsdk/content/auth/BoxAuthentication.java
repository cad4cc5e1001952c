// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

/** Keeps the signed-in user (its id and access token) in the app's preferences, and forgets it. */
public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("box_authentication", Context.MODE_PRIVATE);
    }

    /** The signed-in user's id, or null. */
    public String getLastAuthenticatedUserId(Context context) {
        return preferences(context).getString("user_id", null);
    }

    public String getAccessToken(Context context) {
        return preferences(context).getString("access_token", null);
    }

    /**
     * Signs in with Box's OAuth 2: the authorization page (account.box.com), which is not shown here but asked for, grants
     * the app at once with a code in its redirect to BoxConfig.REDIRECT_URL; the code is exchanged for an access token,
     * and the user's id is asked for with it. Both are kept. A network call: not on the main thread.
     */
    public BoxAuthenticationInfo signIn(Context context) throws BoxException {
        String state = UUID.randomUUID().toString();
        Uri redirect;
        try {
            HttpURLConnection page = (HttpURLConnection) new URL("https://account.box.com/api/oauth2/authorize?" + BoxRequest.form(
                    "response_type", "code", "client_id", BoxConfig.CLIENT_ID, "redirect_uri", BoxConfig.REDIRECT_URL, "state", state)).openConnection();
            page.setInstanceFollowRedirects(false);
            redirect = Uri.parse(String.valueOf(page.getHeaderField("Location")));
            page.disconnect();
        } catch (IOException e) {
            throw new BoxException(e.toString(), e);
        }
        String code = redirect.getQueryParameter("code");
        if (code == null || !state.equals(redirect.getQueryParameter("state"))) {
            throw new BoxException("Box did not authorize the app: " + redirect.getQueryParameter("error"), 0, null);
        }
        String token = BoxRequest.call("https://api.box.com/oauth2/token", "POST", null, BoxRequest.form("grant_type", "authorization_code",
                "code", code, "client_id", BoxConfig.CLIENT_ID, "client_secret", BoxConfig.CLIENT_SECRET), c -> BoxRequest.json(c).getString("access_token"));
        BoxUser user = BoxRequest.call(BoxRequest.API + "/users/me", "GET", token, null, c -> new BoxUser(BoxRequest.json(c)));
        preferences(context).edit().putString("access_token", token).putString("user_id", user.getId()).commit();
        return new BoxAuthenticationInfo();
    }

    /** Forgets the user at once, and revokes its token with Box off the calling thread. */
    public void logoutAllUsers(Context context) {
        String token = getAccessToken(context);
        preferences(context).edit().clear().commit();
        if (token == null) return;
        new Thread(() -> {
            try {
                BoxRequest.call("https://api.box.com/oauth2/revoke", "POST", null,
                        BoxRequest.form("client_id", BoxConfig.CLIENT_ID, "client_secret", BoxConfig.CLIENT_SECRET, "token", token), c -> null);
            } catch (BoxException e) {
                Log.w("BoxAuthentication", "The token was not revoked", e);
            }
        }).start();
    }

    public interface AuthListener {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onRefreshed(BoxAuthenticationInfo info);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    /** A sign-in; the app reads nothing of it. */
    public static class BoxAuthenticationInfo {
    }
}
