// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.transport.impl;

import java.util.concurrent.ExecutorService;

import org.fourthline.cling.transport.spi.StreamClientConfiguration;

public class StreamClientConfigurationImpl implements StreamClientConfiguration {
    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
    }
}
