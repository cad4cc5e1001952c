// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.resources.files;

/** A file or folder of the WebDAV tree. */
public class RemoteFile {
    private final String remotePath;
    private final String mimeType;
    private final long length;
    private final long creationTimestamp;
    private final long modifiedTimestamp;

    RemoteFile(String remotePath, String mimeType, long length, long creationTimestamp, long modifiedTimestamp) {
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.length = length;
        this.creationTimestamp = creationTimestamp;
        this.modifiedTimestamp = modifiedTimestamp;
    }

    /** e.g. /photos/a.jpg; a folder's ends in / */
    public String getRemotePath() { return remotePath; }
    /** "DIR" for a folder */
    public String getMimeType() { return mimeType; }
    public long getLength() { return length; }
    /** milliseconds; 0 when unknown */
    public long getCreationTimestamp() { return creationTimestamp; }
    /** milliseconds; 0 when unknown */
    public long getModifiedTimestamp() { return modifiedTimestamp; }
}
