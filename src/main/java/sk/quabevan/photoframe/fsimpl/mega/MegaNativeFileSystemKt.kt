/*
 * Turns Mega SDK error codes into readable text for the listeners' log lines and exception
 * messages. The map pairs each MegaError constant with its constant name. toString looks the code
 * up there and gives text such as "#<code> API_EACCESS: <SDK text>". A code missing from the map
 * prints as null between the number and the SDK text, because the lookup returns null inside the
 * string template.
 */
@file:JvmName("MegaNativeFileSystemKt")

package sk.quabevan.photoframe.fsimpl.mega

import nz.mega.sdk.MegaError

/**
 * Mapping between Mega error codes and descriptive names.
 * @see [MegaError]
 */
val megaErrorCodes: Map<Int, String> = mapOf(
    MegaError.API_OK to "API_OK",
    MegaError.API_EINTERNAL to "API_EINTERNAL",
    MegaError.API_EARGS to "API_EARGS",
    MegaError.API_EAGAIN to "API_EAGAIN",
    MegaError.API_ERATELIMIT to "API_ERATELIMIT",
    MegaError.API_EFAILED to "API_EFAILED",
    MegaError.API_ETOOMANY to "API_ETOOMANY",
    MegaError.API_ERANGE to "API_ERANGE",
    MegaError.API_EEXPIRED to "API_EEXPIRED",
    MegaError.API_ENOENT to "API_ENOENT",
    MegaError.API_ECIRCULAR to "API_ECIRCULAR",
    MegaError.API_EACCESS to "API_EACCESS",
    MegaError.API_EEXIST to "API_EEXIST",
    MegaError.API_EINCOMPLETE to "API_EINCOMPLETE",
    MegaError.API_EKEY to "API_EKEY",
    MegaError.API_ESID to "API_ESID",
    MegaError.API_EBLOCKED to "API_EBLOCKED",
    MegaError.API_EOVERQUOTA to "API_EOVERQUOTA",
    MegaError.API_ETEMPUNAVAIL to "API_ETEMPUNAVAIL",
    MegaError.API_ETOOMANYCONNECTIONS to "API_ETOOMANYCONNECTIONS",
    MegaError.API_EWRITE to "API_EWRITE",
    MegaError.API_EREAD to "API_EREAD",
    MegaError.API_EAPPKEY to "API_EAPPKEY",
    MegaError.API_ESSL to "API_ESSL",
    MegaError.API_EGOINGOVERQUOTA to "API_EGOINGOVERQUOTA",
    MegaError.API_EMFAREQUIRED to "API_EMFAREQUIRED",
    MegaError.PAYMENT_ECARD to "PAYMENT_ECARD",
    MegaError.PAYMENT_EBILLING to "PAYMENT_EBILLING",
    MegaError.PAYMENT_EFRAUD to "PAYMENT_EFRAUD",
    MegaError.PAYMENT_ETOOMANY to "PAYMENT_ETOOMANY",
    MegaError.PAYMENT_EBALANCE to "PAYMENT_EBALANCE",
    MegaError.PAYMENT_EGENERIC to "PAYMENT_EGENERIC"
)

// While logging in, ENOENT stands for bad credentials.
internal fun MegaError?.toString(loggingIn: Boolean) = when {
    // Reached when a temporary-error callback passes no error object. The finish callbacks treat
    // null as success and never format it.
    this == null -> "Unknown error"
    // Only MegaListener instances created with loggingIn true take this branch, and
    // MegaTransferListener always passes false.
    loggingIn && errorCode == MegaError.API_ENOENT -> "Incorrect email or password"
    else -> "#$errorCode ${megaErrorCodes[errorCode]}: $errorString"
}
