/*
 * Sends handwritten stroke data to the separate stroke-recognition service over a MessengerClient
 * and hands the recognised kanji string to a Listener. Every request uses message code 0 and id 0,
 * so any reply is read as a stroke result.
 */
package sk.quabevan.aedict.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import sk.quabevan.aedict.util.UtilKt;

public class KanjipadExtClient {

    private final MessengerClient client;
    private final Listener listener;

    public KanjipadExtClient(Context context, Listener listener) throws RemoteException {
        this.listener = listener;
        client = new MessengerClient(context, new IncomingHandler(),
                "sk.quabevan.aedictkanjipadext.action.ACTION_SEARCH_SERVICE", "sk.quabevan.aedictkanjipadext", "Aedict KanjipadExt 1.5");
    }

    /**
     * Same Bundle layout as AedictClient.analyzeKanjipad, but sent to the separate
     * stroke-recognition service.
     */
    public void search(short[] strokes, boolean forceFuzzy1Out, boolean forceFuzzy2Out) throws RemoteException {
        Bundle data = new Bundle();
        data.putShortArray("strokes", strokes);
        data.putBoolean("forceFuzzy1Out", forceFuzzy1Out);
        data.putBoolean("forceFuzzy2Out", forceFuzzy2Out);
        client.send(0, 0, data);
    }

    private class IncomingHandler implements MessengerClient.MessageReceiver {
        @Override
        public void handleMessage(Message msg) {
            final String kanjis = msg.getData().getString("kanjis");
            listener.onResult(kanjis);
        }
    }

    public interface Listener {
        void onResult(final String kanjis);
    }

    public void destroy() {
        UtilKt.closeQuietly(client);
    }
}
