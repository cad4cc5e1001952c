// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.transport.impl.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.StreamClientImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {
    private ExecutorService syncProtocolExecutorService;

    @Override
    public StreamClient createStreamClient() {
        return new StreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return null;
    }

    protected ExecutorService createDefaultExecutorService() {
        return Executors.newCachedThreadPool();
    }

    @Override
    public synchronized ExecutorService getSyncProtocolExecutorService() {
        if (syncProtocolExecutorService == null) syncProtocolExecutorService = createDefaultExecutorService();
        return syncProtocolExecutorService;
    }
}
