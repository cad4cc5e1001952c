/*
 * Holds a dialog id, title and message as read-only values.
 */
package sk.quabevan.photoframe.util.android

class Intro(val dialogId: String, val title: String, val message: String)
