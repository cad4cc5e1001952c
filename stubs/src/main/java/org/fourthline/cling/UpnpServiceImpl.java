// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ProtocolFactoryImpl;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.InitializationException;

/** The registry, the protocols and the router that the subclass creates, enabled at once; shutdown() stops them. */
public abstract class UpnpServiceImpl implements UpnpService {
    /** The UPnP multicast group and port of SSDP. */
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;

    private final UpnpServiceConfiguration configuration;
    private final RegistryImpl registry;
    private final Router router;

    private final ControlPoint controlPoint = new ControlPoint() {
        @Override
        public void search(UpnpHeader searchType) {
            String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\nST: " + searchType.getString() + "\r\n\r\n";
            configuration.getSyncProtocolExecutorService().execute(() -> {
                try {
                    router.send(new OutgoingDatagramMessage<>(search, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
                } catch (RouterException | UnknownHostException ex) {
                    Log.w("UpnpServiceImpl", "Search failed: " + ex, ex);
                }
            });
        }

        @Override
        public Router getRouter() {
            return router;
        }
    };

    public UpnpServiceImpl(UpnpServiceConfiguration configuration, RegistryListener... listeners) {
        this.configuration = configuration;
        registry = new RegistryImpl(listeners);
        router = createRouter(new ProtocolFactoryImpl(this), registry);
        try {
            router.enable();
        } catch (InitializationException ex) {
            router.handleStartFailure(ex);
        }
    }

    protected abstract Router createRouter(ProtocolFactory protocolFactory, Registry registry);

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public RegistryImpl getRegistry() {
        return registry;
    }

    public Router getRouter() {
        return router;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
        registry.shutdown();
        router.shutdown();
        configuration.getSyncProtocolExecutorService().shutdown();
    }
}
