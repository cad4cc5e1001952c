// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves. The mega.nz server cannot be
// had here: every login, node fetch and download finishes with an error.
package nz.mega.sdk;

import java.util.Collections;
import java.util.List;

public class MegaApiJava {
    private static MegaError unavailable() {
        return new MegaError(MegaError.API_EINTERNAL, "MEGA is not available in this build");
    }

    public void login(String email, String password, MegaRequestListenerInterface listener) {
        listener.onRequestFinish(this, new MegaRequest(), unavailable());
    }

    public void fetchNodes(MegaRequestListenerInterface listener) {
        listener.onRequestFinish(this, new MegaRequest(), unavailable());
    }

    /** Nothing is fetched, so there are no nodes. */
    public MegaNode getRootNode() {
        return null;
    }

    public MegaNode getNodeByPath(String path) {
        return null;
    }

    public List<MegaNode> getChildren(MegaNode parent) {
        return Collections.emptyList();
    }

    public String getNodePath(MegaNode node) {
        throw new IllegalArgumentException("Unknown node " + node);
    }

    public void startDownload(MegaNode node, String localPath, MegaTransferListenerInterface listener) {
        listener.onTransferFinish(this, new MegaTransfer(), unavailable());
    }
}
