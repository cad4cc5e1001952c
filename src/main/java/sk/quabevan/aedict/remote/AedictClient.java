/*
 * Gives callers typed request methods over a MessengerClient bound to the companion dictionary
 * search service. Each method packs its input into a Bundle and sends it with one of the four
 * message codes. Replies come back on IncomingHandler, which routes them by message code to the
 * caller's Listener. Call destroy when finished so the binding is released.
 */
package sk.quabevan.aedict.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.UtilKt;

public class AedictClient {
    /**
     * Request codes travel as Message.what; the reply handler checks only for ANALYZE_KANJIPAD and
     * reads every other code as a list reply.
     */
    public static final int SEARCH_JMDICT = 0;
    public static final int RESOLVE_KANJI = 1;
    public static final int ANALYZE_JP_TEXT = 2;
    public static final int ANALYZE_KANJIPAD = 3;

    private static final Logger log = LoggerFactory.getLogger(AedictClient.class);

    private final MessengerClient client;
    private final Listener listener;

    /**
     * Binding starts here, so construction either yields a bound client or throws RemoteException
     * when neither service package can be bound.
     */
    public AedictClient(Context context, Listener listener) throws RemoteException {
        this.listener = listener;
        client = new MessengerClient(context, new IncomingHandler(),
                "sk.quabevan.aedict3.action.ACTION_SEARCH_SERVICE", "sk.quabevan.aedict3", "Aedict3 3.30");
    }

    /**
     * A caller-supplied Bundle is filled in place, overwriting any "kanjis" entry it already has.
     * The id travels as arg1, and the handler passes the reply's arg1 to onResult as requestId, so
     * callers can match replies to requests.
     */
    public void searchJmdict(String words, Bundle extra, int id) throws RemoteException {
        if (extra == null) {
            extra = new Bundle();
        }
        extra.putString("kanjis", words);
        client.send(SEARCH_JMDICT, id, extra);
    }

    /**
     * Uses the key "kanji", unlike searchJmdict, which uses "kanjis".
     */
    public void resolveKanjis(String kanjis, int id) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("kanji", kanjis);
        client.send(RESOLVE_KANJI, id, data);
    }

    public void analyze(String text, int id) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("kanji", text);
        client.send(ANALYZE_JP_TEXT, id, data);
    }

    /**
     * Always sent with id 0, and the reply goes to onKanjis rather than onResult, so a stroke
     * search has no request id.
     */
    public void analyzeKanjipad(short[] strokes, boolean forceFuzzy1Out, boolean forceFuzzy2Out) throws RemoteException {
        Bundle data = new Bundle();
        data.putShortArray("strokes", strokes);
        data.putBoolean("forceFuzzy1Out", forceFuzzy1Out);
        data.putBoolean("forceFuzzy2Out", forceFuzzy2Out);
        client.send(ANALYZE_KANJIPAD, 0, data);
    }

    @SuppressWarnings("unchecked")
    private class IncomingHandler implements MessengerClient.MessageReceiver {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANALYZE_KANJIPAD) {
                final String kanjis = msg.getData().getString("kanjis");
                listener.onKanjis(kanjis);
            } else {
                // If the reply has no "result" entry the list is null; it is logged as "null" and
                // passed on to onResult unchanged.
                final List<Map<String, String>> list = (List<Map<String, String>>) msg.getData().getSerializable("result");
                log.debug("Got result: #" + msg.arg1 + " " + (list == null ? "null" : (list.size() + " item(s)")));
                listener.onResult(msg.arg1, list);
            }
        }
    }

    public interface Listener {
        void onResult(int requestId, List<Map<String, String>> list);
        void onKanjis(final String kanjis);
    }

    /**
     * Ends the binding through the client's close; after that, MessengerClient.send rejects
     * further requests with IllegalStateException.
     */
    public void destroy() {
        UtilKt.closeQuietly(client);
    }
}
