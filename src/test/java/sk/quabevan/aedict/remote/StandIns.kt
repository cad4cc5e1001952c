package sk.quabevan.aedict.remote

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs a stand-in service as the service of package [pkg] for [action], and makes binding to it reach it. */
fun installStandIn(service: Class<out Service>, action: String, pkg: String) {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(pkg, service.name)
    val intent = Intent(action).setPackage(pkg)
    shadowOf(app.packageManager).addServiceIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(action))
    val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
}
