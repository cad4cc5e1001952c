// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.message;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request: a device description GET or a SOAP action POST. */
public class StreamRequestMessage {
    private final String method;
    private final URL uri;
    private final String body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public StreamRequestMessage(String method, URL uri, String body) {
        this.method = method;
        this.uri = uri;
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public URL getUri() {
        return uri;
    }

    /** Null for none. */
    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
