// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.message;

/** An HTTP response: its status and its body as text. */
public class StreamResponseMessage {
    private final UpnpResponse operation;
    private final String body;

    public StreamResponseMessage(UpnpResponse operation, String body) {
        this.operation = operation;
        this.body = body;
    }

    public UpnpResponse getOperation() {
        return operation;
    }

    public String getBody() {
        return body;
    }
}
