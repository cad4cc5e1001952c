// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves. The mega.nz server cannot
// be had here: login fails with an IOException, so no file is ever listed or downloaded.
package com.github.ale46.mega_java;

import java.util.Date;

/** A node of the account; this stand-in never lists one. */
public abstract class MegaFile {
    public abstract String getHandle();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract Object getKey();

    public abstract long[] getDecodedKey();

    public abstract long getLength();

    public abstract Date getLastModified();

    /** null at the root */
    public abstract String getParentHandle();
}
