// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;

public class BoxRequest<T> {
    /** Runs the request; the Box cloud cannot be reached here, so it always fails. */
    public T send() throws BoxException {
        throw new BoxException("Box is not available in this build", 0, null);
    }
}
