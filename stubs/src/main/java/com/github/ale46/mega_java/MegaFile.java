// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves: it logs in, lists the account's files
// and downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package com.github.ale46.mega_java;

import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/** A file or folder of the account, as get_files lists it. */
public class MegaFile {
    private final String handle;
    private final String parentHandle;
    private final boolean directory;
    private final String name;
    private final long length;
    private final Date lastModified;

    /** [node] of MegaStandIn's tree, whose root has the handle rootHandle. */
    MegaFile(JSONObject node, String rootHandle) throws JSONException {
        handle = node.getString("handle");
        parentHandle = node.getString("parent").equals(rootHandle) ? null : node.getString("parent");
        directory = node.getString("type").equals("folder");
        name = node.getString("name");
        length = node.getLong("size");
        lastModified = new Date(node.getLong("modified") * 1000);
    }

    public String getHandle() {
        return handle;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    /** The plain route has no node keys: always null. */
    public Object getKey() {
        return null;
    }

    /** The plain route has no node keys: always null. */
    public long[] getDecodedKey() {
        return null;
    }

    public long getLength() {
        return length;
    }

    public Date getLastModified() {
        return lastModified;
    }

    /** null at the root */
    public String getParentHandle() {
        return parentHandle;
    }
}
