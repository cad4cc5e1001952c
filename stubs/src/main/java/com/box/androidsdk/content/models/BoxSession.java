// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

public class BoxSession {
    private BoxAuthentication.AuthListener listener;

    public BoxSession(Context context) {
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    /** Box sign-in cannot be had here: the listener is told that it failed. */
    public void authenticate(Context context) {
        if (listener != null) {
            listener.onAuthFailure(null, new BoxException("Box sign-in is not available in this build", 0, null));
        }
    }
}
