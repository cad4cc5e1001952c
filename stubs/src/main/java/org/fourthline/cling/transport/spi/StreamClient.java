// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.transport.spi;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;

public interface StreamClient<C extends StreamClientConfiguration> {
    StreamResponseMessage sendRequest(StreamRequestMessage message);

    void stop();
}
