// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.transport.Router;

/** No router is started: nothing is sent, so no device ever reaches the listeners. */
public abstract class UpnpServiceImpl implements UpnpService {
    private final UpnpServiceConfiguration configuration;
    private final ControlPoint controlPoint = header -> { };

    public UpnpServiceImpl(UpnpServiceConfiguration configuration, RegistryListener... listeners) {
        this.configuration = configuration;
    }

    protected abstract Router createRouter(ProtocolFactory protocolFactory, Registry registry);

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
    }
}
