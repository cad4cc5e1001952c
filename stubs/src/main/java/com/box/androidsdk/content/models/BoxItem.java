// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves. Box sign-in and the
// Box cloud cannot be had here: no user is ever signed in, sign-in fails and every request fails.
package com.box.androidsdk.content.models;

import java.util.Date;

/** A file or folder in Box; this stand-in never returns one. */
public abstract class BoxItem {
    public abstract String getId();

    public abstract String getName();

    public abstract Long getSize();

    public abstract Date getCreatedAt();
}
