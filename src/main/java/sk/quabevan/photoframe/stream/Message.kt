/*
 * Holds a severity and its text, printed as "severity: text".
 */
package sk.quabevan.photoframe.stream

data class Message(val severity: Severity, val msg: String) {
    override fun toString(): String {
        return "$severity: $msg"
    }
}
