// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.transport.impl;

import java.util.concurrent.ExecutorService;

import org.fourthline.cling.transport.spi.StreamClientConfiguration;

public class StreamClientConfigurationImpl implements StreamClientConfiguration {
    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
    }
}
