// Stand-in for the licence client's unlock-key check. The vendor's key format and signing key are unknown,
// so this stand-in ALWAYS refuses: no unlock key verifies, for any hardware key.
package com.gitlab.mvysny.licenseonetime.client

object UnlockKeys {
    /** Whether [unlockKey] was issued for [hwKey]. Always false in this stand-in. */
    fun verify(hwKey: HwKey, unlockKey: String): Boolean = false
}
