// Stand-in for the handwriting service of the kanjipad extension app (another app, package sk.quabevan.aedictkanjipadext)
// that KanjipadExtClient binds: no recogniser (see sk.quabevan.aedict3.drawn). Not in the manifest: tests register it.
package sk.quabevan.aedictkanjipadext

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import sk.quabevan.aedict3.drawn

/** Any message ("strokes": ShortArray) is answered with the same what and arg1 and "kanjis". */
class SearchService : Service() {
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val reply = Message.obtain(null, msg.what, msg.arg1, 0)
            reply.data = Bundle().apply { putString("kanjis", drawn(msg.data.getShortArray("strokes"))) }
            msg.replyTo.send(reply)
        }
    })

    override fun onBind(intent: Intent) = messenger.binder
}
