/*
 * Reads a DIDL object's first DC date property as a Date, or null when it is absent.
 */
@file:JvmName("DlnaFileSystemKt")

package sk.quabevan.photoframe.fsimpl.dlna

import java.util.Date

import org.fourthline.cling.support.model.DIDLObject

import sk.quabevan.photoframe.util.parseDlnaDate

val DIDLObject.date: Date?
    get() = getFirstProperty(DIDLObject.Property.DC.DATE::class.java)?.value?.let { it.parseDlnaDate() }
