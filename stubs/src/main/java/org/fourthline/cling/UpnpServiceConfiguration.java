// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling;

import java.util.concurrent.ExecutorService;

import org.fourthline.cling.transport.spi.StreamClient;

public interface UpnpServiceConfiguration {
    StreamClient createStreamClient();

    /** Runs the searches and the device description fetches. */
    ExecutorService getSyncProtocolExecutorService();
}
