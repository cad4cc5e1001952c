package sk.quabevan.photoframe.host

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services are on the device and current, for every Robolectric run (robolectric.properties). */
@Implements(GooglePlayServicesUtil::class)
class InstalledPlayServices {
    companion object {
        @JvmStatic @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }
}

/**
 * The tokens of Play services, for every Robolectric run (robolectric.properties): an account's token for a scope is
 * asked from Google's device sign-in (`android.clients.google.com/auth`, the replacement standin.google here) and kept
 * until cleared; a refusal for want of the user's consent (`NeedPermission`) comes as a UserRecoverableAuthException
 * whose intent opens Play services' consent screen.
 */
@Implements(GoogleAuthUtil::class)
class PlayServicesTokens {
    companion object {
        private val tokens = ConcurrentHashMap<String, String>()

        @JvmStatic @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String = tokens.getOrPut("$accountName $scope") {
            val auth = URL("https://android.clients.google.com/auth").openConnection() as HttpURLConnection
            auth.doOutput = true
            auth.outputStream.use { it.write("Email=${URLEncoder.encode(accountName, "UTF-8")}&service=${URLEncoder.encode(scope, "UTF-8")}&app=${context.packageName}".toByteArray()) }
            val answer = (if (auth.responseCode == 200) auth.inputStream else auth.errorStream).bufferedReader().readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
            answer["Auth"] ?: throw if (answer["Error"] == "NeedPermission") UserRecoverableAuthException("NeedPermission",
                Intent().setClassName("com.google.android.gms", "com.google.android.gms.auth.TokenActivity").putExtra("authAccount", accountName).putExtra("service", scope))
            else GoogleAuthException(answer["Error"])
        }

        @JvmStatic @Implementation
        fun clearToken(context: Context, token: String) {
            tokens.values.remove(token)
        }
    }
}
