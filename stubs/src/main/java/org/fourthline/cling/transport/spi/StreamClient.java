// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.transport.spi;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.transport.RouterException;

/** Sends HTTP requests; a router sends its stream requests through one. */
public interface StreamClient<C extends StreamClientConfiguration> {
    /** The response, whatever its status; throws when none is received. */
    StreamResponseMessage sendRequest(StreamRequestMessage message) throws RouterException;

    void stop();
}
