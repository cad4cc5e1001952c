// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.UpnpStream;

/**
 * SSDP over UDP: searches go out from a socket of their own, which gets the answers, and the NOTIFYs of the UPnP
 * multicast group are heard on port 1900; HTTP goes through the configuration's stream client. The system property
 * upnp.interface (a network interface's name or address) picks the interface of the multicast; unset, the system's
 * default one. Nothing is served: there is no stream server.
 */
public class AndroidRouter implements Router {
    private final UpnpServiceConfiguration configuration;
    private final ProtocolFactory protocolFactory;
    private volatile boolean enabled;
    private MulticastSocket searchSocket;
    private MulticastSocket notifySocket;
    private StreamClient<?> streamClient;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
    }

    @Override public UpnpServiceConfiguration getConfiguration() { return configuration; }
    @Override public ProtocolFactory getProtocolFactory() { return protocolFactory; }
    @Override public boolean isEnabled() { return enabled; }

    @Override
    public synchronized boolean enable() {
        if (enabled) return false;
        try {
            String setting = System.getProperty("upnp.interface");
            NetworkInterface networkInterface = setting == null ? null : NetworkInterface.getByName(setting) != null
                    ? NetworkInterface.getByName(setting) : NetworkInterface.getByInetAddress(InetAddress.getByName(setting));
            searchSocket = new MulticastSocket(new InetSocketAddress(0));
            notifySocket = new MulticastSocket(UpnpServiceImpl.SSDP_PORT);
            if (networkInterface != null) searchSocket.setNetworkInterface(networkInterface);
            notifySocket.joinGroup(new InetSocketAddress(InetAddress.getByName(UpnpServiceImpl.SSDP_GROUP), UpnpServiceImpl.SSDP_PORT), networkInterface);
        } catch (IOException ex) {
            disable();
            throw new InitializationException("Could not open the SSDP sockets: " + ex);
        }
        streamClient = configuration.createStreamClient();
        listen(searchSocket);
        listen(notifySocket);
        return enabled = true;
    }

    private void listen(MulticastSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException ex) {
                    return; // closed
                }
                received(new IncomingDatagramMessage<>(packet));
            }
        }, "SSDP " + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized boolean disable() {
        if (searchSocket != null) searchSocket.close();
        if (notifySocket != null) notifySocket.close();
        if (streamClient != null) streamClient.stop();
        searchSocket = notifySocket = null;
        streamClient = null;
        boolean was = enabled;
        enabled = false;
        return was;
    }

    @Override public void shutdown() { disable(); }

    @Override
    public void handleStartFailure(InitializationException ex) {
        Log.e("AndroidRouter", "Unable to initialize network router: " + ex, ex);
    }

    @Override public List<NetworkAddress> getActiveStreamServers(InetAddress preferredAddress) { return Collections.emptyList(); }
    @Override public void received(IncomingDatagramMessage<?> msg) { protocolFactory.received(msg); }
    @Override public void received(UpnpStream stream) { }

    @Override
    public synchronized void send(OutgoingDatagramMessage<?> msg) throws RouterException {
        if (!enabled) return;
        try {
            searchSocket.send(new DatagramPacket(msg.getBytes(), msg.getBytes().length, msg.getDestinationAddress(), msg.getDestinationPort()));
        } catch (IOException ex) {
            throw new RouterException("Could not send to " + msg.getDestinationAddress() + ": " + ex, ex);
        }
    }

    @Override
    public StreamResponseMessage send(StreamRequestMessage msg) throws RouterException {
        StreamClient<?> client;
        synchronized (this) {
            if (!enabled) return null;
            client = streamClient;
        }
        return client.sendRequest(msg);
    }

    @Override
    public void broadcast(byte[] bytes) throws RouterException {
        try {
            send(new OutgoingDatagramMessage<>(new String(bytes, StandardCharsets.UTF_8), InetAddress.getByName(UpnpServiceImpl.SSDP_GROUP), UpnpServiceImpl.SSDP_PORT));
        } catch (UnknownHostException ex) {
            throw new RouterException("Could not broadcast: " + ex, ex);
        }
    }
}
