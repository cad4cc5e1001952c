// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    private final int responseCode;
    private final String response;

    public BoxException(String message, int responseCode, String response) {
        super(message);
        this.responseCode = responseCode;
        this.response = response;
    }

    /** A request that failed with [cause]: an IOException when the network failed, else an answer not understood. */
    public BoxException(String message, Throwable cause) {
        this(message, 0, null);
        initCause(cause);
    }

    /** The HTTP status of the failed request; 0 when no request reached Box. */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
