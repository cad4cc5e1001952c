// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves. Microsoft sign-in and the
// OneDrive cloud cannot be had here: signing in always fails, so no client is ever built.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

/** A file or folder of the drive. */
public class Item {
    public String id;
    public String name;
    public Long size;
    /** non-null for a folder */
    public Folder folder;
    public Calendar lastModifiedDateTime;
}
