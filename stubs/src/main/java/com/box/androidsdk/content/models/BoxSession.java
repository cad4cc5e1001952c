// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

/** The app's requests as the user that BoxAuthentication keeps. */
public class BoxSession {
    private final Context context;
    private BoxAuthentication.AuthListener listener;

    public BoxSession(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    /**
     * Box's sign-in screen is not rebuilt: the user is signed in at once, off the calling thread (BoxAuthentication.signIn),
     * and the listener is told of it or of the failure.
     */
    public void authenticate(Context context) {
        new Thread(() -> {
            try {
                BoxAuthentication.BoxAuthenticationInfo info = BoxAuthentication.getInstance().signIn(this.context);
                if (listener != null) listener.onAuthCreated(info);
            } catch (BoxException e) {
                if (listener != null) listener.onAuthFailure(null, e);
            }
        }).start();
    }

    /** The signed-in user's access token, or null. */
    public String getAccessToken() {
        return BoxAuthentication.getInstance().getAccessToken(context);
    }
}
