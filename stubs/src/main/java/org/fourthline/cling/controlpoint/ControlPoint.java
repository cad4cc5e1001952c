// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.transport.Router;

public interface ControlPoint {
    /** Sends an SSDP search (M-SEARCH) to the UPnP multicast group; the devices that answer reach the registry. */
    void search(UpnpHeader searchType);

    /** Sends the actions. */
    Router getRouter();
}
