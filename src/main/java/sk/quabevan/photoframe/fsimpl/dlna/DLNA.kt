/*
 * Wraps a Cling UPnP service as a control point that finds media servers and lists
 * ContentDirectory folders synchronously. The configuration, the registry listener and the service
 * are built in that field order when the object is constructed. Remote device events from the
 * registry are forwarded to listener. list runs a Browse action on the calling thread and keeps
 * the DIDL result in a local variable. It turns failures into FileNotFoundException for a 404
 * response or IOException otherwise.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException

import org.fourthline.cling.UpnpService
import org.fourthline.cling.UpnpServiceConfiguration
import org.fourthline.cling.UpnpServiceImpl
import org.fourthline.cling.android.AndroidRouter
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration
import org.fourthline.cling.controlpoint.ControlPoint
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.message.UpnpResponse
import org.fourthline.cling.model.message.header.STAllHeader
import org.fourthline.cling.model.meta.LocalDevice
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.model.meta.RemoteService
import org.fourthline.cling.protocol.ProtocolFactory
import org.fourthline.cling.registry.Registry
import org.fourthline.cling.registry.RegistryListener
import org.fourthline.cling.support.contentdirectory.callback.Browse
import org.fourthline.cling.support.model.BrowseFlag
import org.fourthline.cling.support.model.DIDLContent
import org.fourthline.cling.support.model.SortCriterion
import org.fourthline.cling.transport.Router
import org.fourthline.cling.transport.impl.StreamClientConfigurationImpl
import org.fourthline.cling.transport.impl.StreamClientImpl
import org.fourthline.cling.transport.spi.NetworkAddressFactory
import org.fourthline.cling.transport.spi.StreamClient
import org.fourthline.cling.transport.spi.StreamServer

import java.util.concurrent.ExecutorService

import sk.quabevan.photoframe.App

class DLNA(val allowDiscovery: Boolean = true) : Closeable {

    /**
     * createStreamServer returns null, so no local HTTP server is opened. Stream clients use the
     * synchronous protocol executor.
     */
    private val cfg: UpnpServiceConfiguration = object : AndroidUpnpServiceConfiguration() {
        override fun createStreamClient(): StreamClient<*> {
            return StreamClientImpl(StreamClientConfigurationImpl(syncProtocolExecutorService))
        }

        override fun createDefaultExecutorService(): ExecutorService {
            return super.createDefaultExecutorService()
        }

        override fun createStreamServer(networkAddressFactory: NetworkAddressFactory): StreamServer<*>? {
            return null
        }
    }

    /**
     * Only remote device events are passed on. Discovery start, local device and shutdown
     * callbacks do nothing.
     */
    private val registryListener = object : RegistryListener {
        override fun remoteDeviceDiscoveryStarted(registry: Registry?, device: RemoteDevice?) {
        }

        override fun remoteDeviceDiscoveryFailed(registry: Registry?, device: RemoteDevice?, ex: Exception) {
            listener.onError(device, ex)
        }

        // Add, update and remove all hand the whole registry to the listener, not the single
        // device.
        override fun remoteDeviceAdded(registry: Registry, device: RemoteDevice?) {
            listener.onDeviceListChanged(registry)
        }

        override fun remoteDeviceUpdated(registry: Registry, device: RemoteDevice?) {
            listener.onDeviceListChanged(registry)
        }

        override fun remoteDeviceRemoved(registry: Registry, device: RemoteDevice?) {
            listener.onDeviceListChanged(registry)
        }

        override fun localDeviceAdded(registry: Registry?, device: LocalDevice?) {}
        override fun localDeviceRemoved(registry: Registry?, device: LocalDevice?) {}
        override fun beforeShutdown(registry: Registry?) {}
        override fun afterShutdown() {}
    }

    private val service: UpnpService = object : UpnpServiceImpl(cfg, registryListener) {
        // With discovery disabled, a NonMulticastRouter replaces AndroidRouter, and
        // discoverAllRemoteServices refuses to search.
        override fun createRouter(protocolFactory: ProtocolFactory, registry: Registry?): Router = if (allowDiscovery) {
            AndroidRouter(configuration, protocolFactory, App.get())
        } else {
            NonMulticastRouter(configuration, protocolFactory)
        }
    }

    /**
     * Read from the service on each access.
     */
    private val controlPoint: ControlPoint get() = service.controlPoint

    fun discoverAllRemoteServices() {
        // Throws IllegalStateException when the instance was created with allowDiscovery false. An
        // ST all search asks every device on the network to answer.
        check(allowDiscovery)
        controlPoint.search(STAllHeader())
    }

    override fun close() {
        service.shutdown()
    }

    /**
     * Vypise zoznam v danom zariadeni
     * @param directoryId id adresara; ak je null, pouzije sa "0"
     * @throws java.io.FileNotFoundException ak adresar neexistuje
     * @throws java.io.IOException ak sa zoznam nepodari nacitat
     */
    fun list(service: RemoteService, directoryId: String?): DIDLContent {
        // Throws IllegalArgumentException for a service whose type is not a UPnP ContentDirectory.
        require(service.isContentDirectory) { "$service is not a content directory" }

        // In ContentDirectory, object id "0" is the root container.
        val actualDir = directoryId ?: "0"
        // Set only by received. It stays null if that callback never fires.
        var result: DIDLContent? = null

        // Requests direct children with all properties, starting at index 0, with no result limit
        // and no sort order.
        val runnable = object : Browse(
                /* service = */ service,
                /* objectID = */ actualDir,
                /* browseFlag = */ BrowseFlag.DIRECT_CHILDREN,
                /* filter = */  "*", 0, null as Long?,
                /* orderby = */  *arrayOf<SortCriterion>()) {
            override fun received(actionInvocation: ActionInvocation<*>, didl: DIDLContent) {
                result = didl
            }

            override fun updateStatus(status: Status) {
                // Not used.
            }

            // A 404 response becomes FileNotFoundException, anything else IOException. Each keeps
            // the invocation's own failure as its cause. The catch blocks around run() below
            // expect these exceptions to come out of run().
            override fun failure(
                    invocation: ActionInvocation<*>,
                    operation: UpnpResponse?,
                    defaultMsg: String
            ) {
                if (operation != null && operation.statusCode == 404) {
                    val ne = FileNotFoundException("$defaultMsg:$operation")
                    if (invocation.failure != null) ne.initCause(invocation.failure)
                    throw ne
                }

                val ne = IOException("$defaultMsg:$operation")
                if (invocation.failure != null) ne.initCause(invocation.failure)
                throw ne
            }
        }

        // run() is called directly, so the browse happens on the calling thread. The control point
        // must be set before that call.
        runnable.controlPoint = controlPoint

        try {
            runnable.run()
        } catch (e: FileNotFoundException) {
            // Rewraps the exception with service and device identifiers. The message shows the
            // requested directoryId, which is null when "0" was browsed.
            val nex = FileNotFoundException("Dir $directoryId not found; of ${service.serviceId}" +
                    "/${service.serviceType}/${service.device.displayString}: $e")

            nex.initCause(e)
            throw nex
        } catch (e: Exception) {
            // FileNotFoundException is caught first, so this handles only other exceptions,
            // including the IOException thrown from failure. Each is wrapped with the same
            // context.
            throw IOException(
                    "Failed to list dir $directoryId of ${service.serviceId}" +
                            "/${service.serviceType}/${service.device.displayString}: $e", e
            )
        }


        // Throws NullPointerException if run() returned without received having stored a result.
        return result!!
    }

    /**
     * Receives device list changes and discovery errors. It must be assigned before any remote
     * device event arrives, because reading an unassigned lateinit property throws.
     */
    lateinit var listener: Listener

    interface Listener {
        fun onDeviceListChanged(registry: Registry)

        fun onError(device: RemoteDevice?, ex: Exception)
    }
}
