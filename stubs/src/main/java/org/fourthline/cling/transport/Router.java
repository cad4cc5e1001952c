// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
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

public interface Router {
    UpnpServiceConfiguration getConfiguration();

    ProtocolFactory getProtocolFactory();

    boolean enable() throws RouterException;

    boolean disable() throws RouterException;

    void shutdown() throws RouterException;

    boolean isEnabled() throws RouterException;

    void handleStartFailure(InitializationException ex) throws InitializationException;

    List<NetworkAddress> getActiveStreamServers(InetAddress preferredAddress) throws RouterException;

    void received(IncomingDatagramMessage<?> msg);

    void received(UpnpStream stream);

    void send(OutgoingDatagramMessage<?> msg) throws RouterException;

    StreamResponseMessage send(StreamRequestMessage msg) throws RouterException;

    void broadcast(byte[] bytes) throws RouterException;
}
