// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.transport.spi.StreamClient;

public class StreamClientImpl implements StreamClient<StreamClientConfigurationImpl> {
    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage message) {
        throw new UnsupportedOperationException("UPnP is not available in this build");
    }

    @Override
    public void stop() {
    }
}
