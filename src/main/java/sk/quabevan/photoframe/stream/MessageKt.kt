/*
 * Returns the message whose severity ranks last in enum order, or null when the list is empty.
 */
@file:JvmName("MessageKt")

package sk.quabevan.photoframe.stream

fun List<Message>.findMostSevere() = sortedBy { it.severity }.lastOrNull()
