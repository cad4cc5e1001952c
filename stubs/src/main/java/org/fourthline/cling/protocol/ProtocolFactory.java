// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.protocol;

import org.fourthline.cling.model.message.IncomingDatagramMessage;

/** Acts on the SSDP messages a router receives. */
public interface ProtocolFactory {
    void received(IncomingDatagramMessage<?> message);
}
