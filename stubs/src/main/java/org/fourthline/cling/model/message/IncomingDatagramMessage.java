// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.message;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** An SSDP message received over UDP: a search response (HTTP/1.1 200 OK), a NOTIFY or another's M-SEARCH. */
public class IncomingDatagramMessage<O> {
    private final String startLine;
    private final Map<String, String> headers = new HashMap<>();

    public IncomingDatagramMessage(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
        startLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
        }
    }

    public String getStartLine() {
        return startLine;
    }

    /** The header's value, by its name in any case; null when absent. */
    public String getHeader(String name) {
        return headers.get(name.toUpperCase());
    }
}
