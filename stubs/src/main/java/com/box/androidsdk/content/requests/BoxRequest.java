// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

/** A GET of Box's API at [url] with the [query] set on it, as the session's signed-in user; [read] reads the answer. */
public abstract class BoxRequest<T> {
    public static final String API = "https://api.box.com/2.0";

    /** Reads a successful answer. */
    public interface Answer<T> {
        T read(HttpURLConnection connection) throws IOException, JSONException;
    }

    private final BoxSession session;
    protected String url;
    protected final Map<String, String> query = new LinkedHashMap<>();

    protected BoxRequest(BoxSession session, String url) {
        this.session = session;
        this.url = url;
    }

    protected abstract T read(HttpURLConnection connection) throws IOException, JSONException;

    public T send() throws BoxException {
        StringBuilder url = new StringBuilder(this.url);
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
        }
        return call(url.toString(), "GET", session.getAccessToken(), null, this::read);
    }

    /**
     * Sends [method] [url] with the bearer [token] and the form [form] (each may be null), following redirects, and reads
     * the answer with [answer]. An answer of 400 or more is a BoxException with its status and body; an I/O failure one
     * with it as the cause.
     */
    public static <T> T call(String url, String method, String token, String form, Answer<T> answer) throws BoxException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String body = connection.getErrorStream() == null ? "" : text(connection.getErrorStream());
                JSONObject error = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
                throw new BoxException(error.optString("message", error.optString("error_description", "HTTP " + status)), status, body);
            }
            return answer.read(connection);
        } catch (IOException e) {
            throw new BoxException(e.toString(), e);
        } catch (JSONException e) {
            throw new BoxException("Unexpected answer from Box: " + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONObject json(HttpURLConnection connection) throws IOException, JSONException {
        return new JSONObject(text(connection.getInputStream()));
    }

    /** The items of a collection's entries: folders as BoxFolder. */
    public static List<BoxItem> items(JSONObject collection) throws JSONException {
        JSONArray entries = collection.getJSONArray("entries");
        List<BoxItem> items = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            items.add("folder".equals(entry.optString("type")) ? new BoxFolder(entry) : new BoxItem(entry));
        }
        return items;
    }

    /** An application/x-www-form-urlencoded form of the names and values given in turn. */
    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(encode(namesAndValues[i + 1]));
        }
        return form.toString();
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String text(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
