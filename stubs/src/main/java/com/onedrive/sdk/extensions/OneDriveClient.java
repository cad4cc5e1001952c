// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: its requests go to OneDrive's API v1.0
// (here the replacement standin.onedrive); the Microsoft account's sign-in pages are not rebuilt (OneDriveClient.Builder).
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.http.OneDriveError;
import com.onedrive.sdk.http.OneDriveServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A signed-in user's OneDrive client: each request is a GET of the API with the user's bearer token. */
public class OneDriveClient implements IOneDriveClient {
    private static final String API = "https://api.onedrive.com/v1.0";

    private final String accessToken;

    private OneDriveClient(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return new IDriveRequestBuilder() {
            @Override
            public IItemRequestBuilder getRoot() {
                return item(API + "/drive/root");
            }

            @Override
            public IItemRequestBuilder getItems(String id) {
                return item(API + "/drive/items/" + id);
            }
        };
    }

    private IItemRequestBuilder item(String url) {
        return new IItemRequestBuilder() {
            @Override
            public IItemCollectionRequestBuilder getChildren() {
                return children(url + "/children");
            }

            @Override
            public IItemStreamRequestBuilder getContent() {
                return () -> () -> get(url + "/content");
            }
        };
    }

    /** A page of a folder's items; the next page is the one at the answer's {@code @odata.nextLink}. */
    private IItemCollectionRequestBuilder children(String url) {
        return () -> () -> {
            try (InputStream in = get(url)) {
                JSONObject json = new JSONObject(text(in));
                JSONArray value = json.getJSONArray("value");
                List<Item> items = new ArrayList<>();
                for (int i = 0; i < value.length(); i++) items.add(item(value.getJSONObject(i)));
                String next = json.optString("@odata.nextLink", null);
                return new IItemCollectionPage() {
                    @Override
                    public List<Item> getCurrentPage() {
                        return items;
                    }

                    @Override
                    public IItemCollectionRequestBuilder getNextPage() {
                        return next == null ? null : children(next);
                    }
                };
            } catch (IOException | JSONException e) {
                throw new ClientException("Failed to read " + url, e);
            }
        };
    }

    private static Item item(JSONObject json) throws JSONException {
        Item item = new Item();
        item.id = json.getString("id");
        item.name = json.getString("name");
        item.size = json.has("size") ? json.getLong("size") : null;
        // Only whether the folder facet is present is read: the new Folder gets none of the
        // answer's folder fields, whereas the SDK fills the item from the whole answer.
        item.folder = json.has("folder") ? new Folder() : null;
        if (json.has("lastModifiedDateTime")) {
            item.lastModifiedDateTime = Calendar.getInstance();
            item.lastModifiedDateTime.setTimeInMillis(Instant.parse(json.getString("lastModifiedDateTime")).toEpochMilli());
        }
        return item;
    }

    /**
     * The answer's body to a GET of {@code url} with the user's token; a redirect (a download) is followed without it. The
     * service's errors throw OneDriveServiceException, with its code.
     */
    private InputStream get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "bearer " + accessToken);
            if (connection.getResponseCode() / 100 == 3) connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
            if (connection.getResponseCode() < 400) return connection.getInputStream();
            JSONObject error = new JSONObject(text(connection.getErrorStream())).getJSONObject("error");
            throw new OneDriveServiceException(new OneDriveError(error.getString("code"), error.optString("message")));
        } catch (IOException | JSONException e) {
            throw new ClientException("Failed to read " + url, e);
        }
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Signs the user in and hands the client to the callback, on another thread. The sign-in pages are not
         * rebuilt: the app's registration (client id and scopes) asks the account's token route for a token at once.
         */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            // The activity is never used and no sign-in page is shown, unlike the SDK, which uses
            // it to show the Microsoft account sign-in; here the callback runs on this new thread
            // with the token signIn returns.
            new Thread(() -> {
                String token;
                try {
                    token = signIn(config.getAuthenticator());
                } catch (ClientException e) {
                    callback.failure(e);
                    return;
                }
                callback.success(new OneDriveClient(token));
            }).start();
        }

        private static String signIn(MSAAuthenticator authenticator) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("https://login.live.com/oauth20_token.srf").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // A client_credentials grant with the registration's client id and its scopes
                // joined by spaces; no user signs in and no refresh token is kept, whereas the
                // SDK's authenticator gets a user's token through the sign-in pages.
                String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(authenticator.getClientId(), "UTF-8")
                        + "&scope=" + URLEncoder.encode(String.join(" ", authenticator.getScopes()), "UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) throw new ClientException("Sign-in refused: " + text(connection.getErrorStream()), null);
                return new JSONObject(text(connection.getInputStream())).getString("access_token");
            } catch (IOException | JSONException e) {
                throw new ClientException("Failed to sign in", e);
            }
        }
    }
}
