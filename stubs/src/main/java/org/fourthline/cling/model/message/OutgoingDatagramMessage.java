// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** An SSDP message to send over UDP, e.g. a search to the multicast group. */
public class OutgoingDatagramMessage<O> {
    private final String text;
    private final InetAddress destinationAddress;
    private final int destinationPort;

    public OutgoingDatagramMessage(String text, InetAddress destinationAddress, int destinationPort) {
        this.text = text;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
    }

    public byte[] getBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public InetAddress getDestinationAddress() {
        return destinationAddress;
    }

    public int getDestinationPort() {
        return destinationPort;
    }
}
