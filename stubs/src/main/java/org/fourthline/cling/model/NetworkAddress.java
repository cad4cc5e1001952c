// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.model;

import java.net.InetAddress;

public class NetworkAddress {
    private final InetAddress address;
    private final int port;

    public NetworkAddress(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + ":" + port;
    }
}
