// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves. The mega.nz server cannot
// be had here: login fails with an IOException, so no file is ever listed or downloaded.
package com.github.ale46.mega_java;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MegaHandler {
    public MegaHandler(String email, String password) {
    }

    public void login() throws IOException {
        throw new IOException("MEGA is not available in this build");
    }

    /** Every node of the account, as a flat list. */
    public List<MegaFile> get_files() throws IOException {
        throw new IOException("Not logged in to MEGA");
    }

    /** A download URL for the node, or null when there is no such node. */
    public String get_url(String key, String handle) throws IOException {
        throw new IOException("Not logged in to MEGA");
    }

    /** Downloads and decrypts url into the directory; returns the written file. */
    public File download(String url, String dirPath) throws IOException {
        throw new IOException("Not logged in to MEGA");
    }
}
