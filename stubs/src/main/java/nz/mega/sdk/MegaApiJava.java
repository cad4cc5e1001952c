// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves: it logs in, fetches the account's tree and
// downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package nz.mega.sdk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import standin.mega.MegaRoute;

/**
 * The account's API: requests and transfers run in order on a worker thread of their own, which calls their
 * listener's start, then (a transfer) an update for each piece written, then finish with the error, whose code is
 * API_OK on success or the server's Mega error code (API_ENOENT for a wrong e-mail or password); a server that cannot
 * be reached is API_EAGAIN. Each request is logged to the loggers added to MegaApiAndroid.
 */
public class MegaApiJava {
    static final List<MegaLoggerInterface> loggers = new CopyOnWriteArrayList<>();
    static volatile int logLevel = MegaApiAndroid.LOG_LEVEL_INFO;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MegaApi");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String sid;
    /** The fetched nodes by handle, the root first, a folder's children in the server's order. */
    private volatile Map<String, MegaNode> nodes = Collections.emptyMap();

    private interface Work {
        void run() throws IOException, JSONException;
    }

    public void login(String email, String password, MegaRequestListenerInterface listener) {
        request("login as " + email, listener, () -> sid = MegaRoute.login(email, password));
    }

    public void fetchNodes(MegaRequestListenerInterface listener) {
        request("fetch nodes", listener, () -> {
            JSONArray array = MegaRoute.nodes(sid);
            Map<String, MegaNode> fetched = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                MegaNode node = new MegaNode(array.getJSONObject(i));
                fetched.put(node.handle, node);
            }
            nodes = fetched;
        });
    }

    /** null before fetchNodes */
    public MegaNode getRootNode() {
        return nodes.values().stream().filter(node -> node.parentHandle == null).findFirst().orElse(null);
    }

    /** The node at a path that getNodePath gives ("/" the root, "/A/b.jpg"), or null. */
    public MegaNode getNodeByPath(String path) {
        MegaNode node = getRootNode();
        for (String name : path.split("/")) {
            if (node == null || name.isEmpty()) continue;
            node = getChildren(node).stream().filter(child -> child.getName().equals(name)).findFirst().orElse(null);
        }
        return node;
    }

    public List<MegaNode> getChildren(MegaNode parent) {
        List<MegaNode> children = new ArrayList<>();
        for (MegaNode node : nodes.values()) if (parent.handle.equals(node.parentHandle)) children.add(node);
        return children;
    }

    public String getNodePath(MegaNode node) {
        StringBuilder path = new StringBuilder();
        for (MegaNode n = node; n.parentHandle != null; n = nodes.get(n.parentHandle)) path.insert(0, "/" + n.getName());
        return path.length() == 0 ? "/" : path.toString();
    }

    /** Writes the file node's bytes to the file localPath. */
    public void startDownload(MegaNode node, String localPath, MegaTransferListenerInterface listener) {
        worker.execute(() -> {
            MegaTransfer transfer = new MegaTransfer();
            listener.onTransferStart(this, transfer);
            MegaError error = run("download of " + getNodePath(node), () -> MegaRoute.download(MegaRoute.url(sid, node.handle),
                name -> new File(localPath), bytes -> listener.onTransferUpdate(this, transfer)));
            listener.onTransferFinish(this, transfer, error);
        });
    }

    private void request(String name, MegaRequestListenerInterface listener, Work work) {
        worker.execute(() -> {
            MegaRequest request = new MegaRequest();
            listener.onRequestStart(this, request);
            listener.onRequestFinish(this, request, run(name, work));
        });
    }

    private MegaError run(String name, Work work) {
        log(MegaApiAndroid.LOG_LEVEL_INFO, name);
        try {
            work.run();
            return new MegaError(MegaError.API_OK, "No error");
        } catch (MegaRoute.Refused e) {
            log(MegaApiAndroid.LOG_LEVEL_WARNING, name + " refused: " + e.getCode() + " " + e.getMessage());
            return new MegaError(e.getCode(), e.getMessage());
        } catch (IOException | JSONException e) {
            log(MegaApiAndroid.LOG_LEVEL_WARNING, name + " failed: " + e);
            return new MegaError(MegaError.API_EAGAIN, e.toString());
        }
    }

    private static void log(int level, String message) {
        if (level > logLevel) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (MegaLoggerInterface logger : loggers) logger.log(time, level, "MegaApiJava", message);
    }
}
