// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.android;

import android.content.Context;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.UpnpStream;

/** A router that never enables: there is no multicast transport here, so every message is dropped. */
public class AndroidRouter implements Router {
    private final UpnpServiceConfiguration configuration;
    private final ProtocolFactory protocolFactory;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
    }

    @Override public UpnpServiceConfiguration getConfiguration() { return configuration; }
    @Override public ProtocolFactory getProtocolFactory() { return protocolFactory; }
    @Override public boolean isEnabled() { return false; }
    @Override public boolean enable() { return false; }
    @Override public boolean disable() { return false; }
    @Override public void shutdown() { }
    @Override public void handleStartFailure(InitializationException ex) { }
    @Override public List<NetworkAddress> getActiveStreamServers(InetAddress preferredAddress) { return Collections.emptyList(); }
    @Override public void received(IncomingDatagramMessage<?> msg) { }
    @Override public void received(UpnpStream stream) { }
    @Override public void send(OutgoingDatagramMessage<?> msg) { }
    @Override public StreamResponseMessage send(StreamRequestMessage msg) { return null; }
    @Override public void broadcast(byte[] bytes) { }
}
