/*
 * Provides a cling Router that carries UPnP traffic only through a request/response stream client,
 * with no datagram or multicast transport. enable creates the client from the configuration, and
 * disable stops and drops it. send forwards stream requests only while the router is enabled. The
 * enabled flag and the client are changed together under the object's lock, and the flag is also
 * volatile so isEnabled can read it without locking. Every datagram and incoming-message entry
 * point throws, and the only stream server reported is loopback.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import java.net.InetAddress

import org.fourthline.cling.UpnpServiceConfiguration
import org.fourthline.cling.model.NetworkAddress
import org.fourthline.cling.model.message.IncomingDatagramMessage
import org.fourthline.cling.model.message.OutgoingDatagramMessage
import org.fourthline.cling.model.message.StreamRequestMessage
import org.fourthline.cling.model.message.StreamResponseMessage
import org.fourthline.cling.protocol.ProtocolFactory
import org.fourthline.cling.transport.Router
import org.fourthline.cling.transport.RouterException
import org.fourthline.cling.transport.spi.InitializationException
import org.fourthline.cling.transport.spi.NoNetworkException
import org.fourthline.cling.transport.spi.StreamClient
import org.fourthline.cling.transport.spi.StreamClientConfiguration
import org.fourthline.cling.transport.spi.UpnpStream
import org.slf4j.LoggerFactory

/**
 * Non multicast router to work on devices where mutlicasting is not supported
 */
internal class NonMulticastRouter(private val configuration : UpnpServiceConfiguration, private val protocolFactory: ProtocolFactory) : Router {
    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(NonMulticastRouter::class.java)
    }

    override fun getConfiguration() = configuration
    override fun getProtocolFactory() = protocolFactory
    /**
     * Datagram and incoming-message operations are rejected with UnsupportedOperationException.
     * Only outgoing stream requests go through this router.
     */
    override fun broadcast(bytes: ByteArray?): Nothing = throw UnsupportedOperationException("unsupported")
    override fun received(msg: IncomingDatagramMessage<*>?): Nothing = throw UnsupportedOperationException("unsupported")
    override fun received(stream: UpnpStream?): Nothing = throw UnsupportedOperationException("unsupported")

    override fun send(msg: OutgoingDatagramMessage<*>?): Nothing = throw UnsupportedOperationException("unsupported")

    /**
     * Volatile so that the unsynchronized isEnabled sees the changes made by enable and disable.
     */
    @Volatile private var enabled = false

    override fun isEnabled() = enabled

    /**
     * The first call creates the client and returns true. Further calls while enabled return false
     * and keep the existing client.
     */
    @Synchronized
    override fun enable(): Boolean {
        if (!enabled) {
            client = configuration.createStreamClient()
            enabled = true
            return true
        }
        return false
    }

    /**
     * The client is stopped before it is dropped. Calling this while already disabled returns
     * false and does nothing.
     */
    @Synchronized
    override fun disable(): Boolean {
        if (enabled) {
            if (client != null) {
                client!!.stop()
            }
            client = null
            enabled = false
            return true
        }
        return false
    }

    @Synchronized @Throws(RouterException::class)
    override fun send(msg: StreamRequestMessage?): StreamResponseMessage? {
        // While disabled, the request is logged and null is returned instead of throwing.
        if (!enabled) {
            log.error("Router disabled, not sending stream request: " + msg)
            return null
        }
        // The client is non-null here because enable sets it and the flag together under the same
        // lock.
        return client!!.sendRequest(msg)
    }

    /**
     * Created in enable and null whenever the router is disabled.
     */
    private var client: StreamClient<StreamClientConfiguration>? = null

    /**
     * Shutdown is the same as disable, so it is harmless to call more than once.
     */
    @Synchronized
    override fun shutdown() {
        disable()
    }

    override fun handleStartFailure(ex: InitializationException?) {
        // A missing network is logged at info level. Any other failure is logged as an error
        // together with the exception.
        if (ex is NoNetworkException) {
            log.info("Unable to initialize network router, no network found.")
        } else {
            log.error("Unable to initialize network router: " + ex, ex)
        }
    }

    override fun getActiveStreamServers(preferredAddress: InetAddress?): MutableList<NetworkAddress>? = mutableListOf(NetworkAddress(
            InetAddress.getByName("127.0.0.1"), 0))
}
