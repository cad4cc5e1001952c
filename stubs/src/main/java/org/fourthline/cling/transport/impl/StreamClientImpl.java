// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.transport.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.StreamClient;

/** HTTP over HttpURLConnection, on the calling thread. */
public class StreamClientImpl implements StreamClient<StreamClientConfigurationImpl> {
    private static final int TIMEOUT_MILLIS = 20_000;

    /**
     * The configuration is ignored in this stub, and both timeouts are a fixed 20 seconds, whereas
     * Cling's client takes its timeout from the configuration.
     */
    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage message) throws RouterException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) message.getUri().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(message.getMethod());
            message.getHeaders().forEach(connection::setRequestProperty);
            if (message.getBody() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(message.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new StreamResponseMessage(new UpnpResponse(status, connection.getResponseMessage()), body);
        } catch (IOException ex) {
            throw new RouterException(message + " failed: " + ex, ex);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void stop() {
    }
}
