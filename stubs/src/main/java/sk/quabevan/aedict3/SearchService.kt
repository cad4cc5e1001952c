// Stand-in for the search service of the dictionary app (another app, package sk.quabevan.aedict3) that AedictClient binds:
// no dictionary, it answers each request from the request's own words. Not in the manifest: tests register it.
package sk.quabevan.aedict3

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * Message.what: 0 search ("kanjis": words), 1 resolve kanji ("kanji": characters), 2 analyze ("kanji": text) — each
 * answered with the same what and arg1 and "result", an ArrayList of HashMap("kanji" to word or character);
 * 3 kanjipad ("strokes": ShortArray) — answered with "kanjis".
 */
class SearchService : Service() {
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val text = msg.data.getString(if (msg.what == 0) "kanjis" else "kanji").orEmpty()
            val reply = Message.obtain(null, msg.what, msg.arg1, 0)
            reply.data = when (msg.what) {
                0, 2 -> result(text.split(Regex("\\s+")).filter { it.isNotEmpty() })
                1 -> result(text.codePoints().toArray().map { String(Character.toChars(it)) })
                3 -> Bundle().apply { putString("kanjis", drawn(msg.data.getShortArray("strokes"))) }
                else -> return
            }
            msg.replyTo.send(reply)
        }
    })

    private fun result(words: List<String>) = Bundle().apply {
        putSerializable("result", ArrayList(words.map { hashMapOf("kanji" to it) }))
    }

    override fun onBind(intent: Intent) = messenger.binder
}

/**
 * The stand-ins have no handwriting recogniser: they take the stroke values as the UTF-16 code units of the
 * characters drawn.
 */
fun drawn(strokes: ShortArray?): String = String(CharArray(strokes?.size ?: 0) { strokes!![it].toInt().toChar() })
