// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.auth;

import android.content.Context;

public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    /** No user ever signs in here. */
    public String getLastAuthenticatedUserId(Context context) {
        return null;
    }

    public void logoutAllUsers(Context context) {
    }

    public interface AuthListener {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onRefreshed(BoxAuthenticationInfo info);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
    }
}
