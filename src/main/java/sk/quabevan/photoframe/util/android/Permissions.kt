package sk.quabevan.photoframe.util.android

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import sk.quabevan.photoframe.App

/**
 * Checks against the application context, so it needs no Activity.
 */
fun hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(App.get(), permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Does nothing when the permission is already granted. The result arrives in
 * onRequestPermissionsResult with request code 25.
 */
fun Activity.nagForPermission(permission: String, rationale: String) {
    if (!hasPermission(permission)) {
        // When this is true, the rationale dialog is shown before the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            DialogUtils(this).showYesNoDialog(rationale) { d, which ->
                ActivityCompat.requestPermissions(this,
                        arrayOf(permission),
                        25)
            }
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    arrayOf(permission),
                    25)
        }
    }
}
