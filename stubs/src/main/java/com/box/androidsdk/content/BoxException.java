// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    private final int responseCode;
    private final String response;

    public BoxException(String message, int responseCode, String response) {
        super(message);
        this.responseCode = responseCode;
        this.response = response;
    }

    /** The HTTP status of the failed request; 0 when no request reached Box. */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
