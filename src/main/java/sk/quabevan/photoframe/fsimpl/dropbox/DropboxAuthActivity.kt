package sk.quabevan.photoframe.fsimpl.dropbox

import com.dropbox.core.android.AuthActivity

/**
 * The Dropbox sign-in screen, started by [DropboxAuth]. The redirect comes back to it through the
 * `db-<APP_KEY>` scheme; the token it receives is read with `Auth.getOAuth2Token()`.
 */
class DropboxAuthActivity : AuthActivity()
