// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves: it logs in, lists the account's files
// and downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package com.github.ale46.mega_java;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import standin.mega.MegaRoute;

/** One session of the account. A refusal is an IOException "Error CODE MESSAGE", CODE Mega's error code. */
public class MegaHandler {
    private final String email;
    private final String password;
    private String sid;

    public MegaHandler(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /** A wrong e-mail or password: "Error -9 ...". */
    public void login() throws IOException {
        try {
            sid = MegaRoute.login(email, password);
        } catch (MegaRoute.Refused e) {
            throw error(e);
        }
    }

    /** Every file and folder of the account, as a flat list (the root itself not among them). */
    public List<MegaFile> get_files() throws IOException, JSONException {
        JSONArray nodes;
        try {
            nodes = MegaRoute.nodes(sid);
        } catch (MegaRoute.Refused e) {
            throw error(e);
        }
        String rootHandle = null;
        List<MegaFile> files = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.getString("type").equals("root")) rootHandle = node.getString("handle");
            else files.add(new MegaFile(node, rootHandle));
        }
        return files;
    }

    /** A download URL for the file node, or null when the account has no such file; the key is unused (no keys here). */
    public String get_url(String key, String handle) throws IOException {
        try {
            return MegaRoute.url(sid, handle);
        } catch (MegaRoute.Refused e) {
            if (e.getCode() == -9) return null;
            throw error(e);
        }
    }

    /** Downloads url into the directory under the file's name; returns the written file. */
    public File download(String url, String dirPath) throws IOException {
        try {
            return MegaRoute.download(url, name -> new File(dirPath, name), bytes -> {});
        } catch (MegaRoute.Refused e) {
            throw error(e);
        }
    }

    private static IOException error(MegaRoute.Refused e) {
        return new IOException("Error " + e.getCode() + " " + e.getMessage(), e);
    }
}
