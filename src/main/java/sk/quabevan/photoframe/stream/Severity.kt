/*
 * Message severities, ranked by declaration order, so Warning ranks above Info.
 */
package sk.quabevan.photoframe.stream

enum class Severity {
    Info, Warning,
}
