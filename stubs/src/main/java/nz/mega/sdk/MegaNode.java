// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves: it logs in, fetches the account's tree and
// downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package nz.mega.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** A file or folder of the account (the root is a folder), as fetchNodes got it. */
public class MegaNode {
    final String handle;
    /** null at the root */
    final String parentHandle;
    private final boolean folder;
    private final String name;
    private final long size;
    private final long modificationTime;

    MegaNode(JSONObject node) throws JSONException {
        handle = node.getString("handle");
        parentHandle = node.isNull("parent") ? null : node.getString("parent");
        folder = !node.getString("type").equals("file");
        name = node.getString("name");
        size = node.getLong("size");
        modificationTime = node.getLong("modified");
    }

    public boolean isFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /** In seconds since 1970. */
    public long getModificationTime() {
        return modificationTime;
    }
}
