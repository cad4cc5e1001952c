// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.transport;

import java.net.InetAddress;
import java.util.List;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.UpnpStream;

/** Carries the UPnP messages: SSDP datagrams over UDP, and HTTP requests through its stream client. */
public interface Router {
    UpnpServiceConfiguration getConfiguration();

    ProtocolFactory getProtocolFactory();

    boolean enable();

    boolean disable();

    void shutdown();

    boolean isEnabled();

    void handleStartFailure(InitializationException ex) throws InitializationException;

    List<NetworkAddress> getActiveStreamServers(InetAddress preferredAddress);

    void received(IncomingDatagramMessage<?> msg);

    void received(UpnpStream stream);

    void send(OutgoingDatagramMessage<?> msg) throws RouterException;

    StreamResponseMessage send(StreamRequestMessage msg) throws RouterException;

    void broadcast(byte[] bytes) throws RouterException;
}
