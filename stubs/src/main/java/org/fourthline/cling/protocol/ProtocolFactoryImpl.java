// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.protocol;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.RegistryImpl;
import org.fourthline.cling.transport.RouterException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Discovery: a search response or an ssdp:alive NOTIFY of a device not yet known has its description fetched (HTTP
 * GET of its LOCATION, on the executor) and the device added to the registry; an ssdp:byebye removes it.
 */
public class ProtocolFactoryImpl implements ProtocolFactory {
    private final UpnpServiceImpl upnpService;
    /** The devices whose description is being fetched: a device answers a search once for each of its types. */
    private final Set<UDN> pending = ConcurrentHashMap.newKeySet();

    public ProtocolFactoryImpl(UpnpServiceImpl upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public void received(IncomingDatagramMessage<?> message) {
        String usn = message.getHeader("USN");
        boolean notify = message.getStartLine().startsWith("NOTIFY");
        if (usn == null || !(notify || message.getStartLine().startsWith("HTTP/1.1 200"))) return;
        UDN udn = UDN.valueOf(usn.split("::")[0]);
        if (notify && "ssdp:byebye".equals(message.getHeader("NTS"))) {
            registry().removeDevice(udn);
            return;
        }
        String location = message.getHeader("LOCATION");
        if (location == null || registry().getRemoteDevice(udn) != null || !pending.add(udn)) return;
        try {
            upnpService.getConfiguration().getSyncProtocolExecutorService().execute(() -> {
                try {
                    describe(udn, location);
                } finally {
                    pending.remove(udn);
                }
            });
        } catch (RejectedExecutionException ex) {
            pending.remove(udn); // shut down
        }
    }

    private void describe(UDN udn, String location) {
        RemoteDevice device;
        URL url = null;
        try {
            url = new URL(location);
            StreamResponseMessage response = upnpService.getRouter().send(new StreamRequestMessage("GET", url, null));
            if (response == null) return; // the router is disabled
            if (response.getOperation().getStatusCode() != 200) throw new IOException(url + ": " + response.getOperation());
            device = parseDescription(url, response.getBody());
        } catch (IOException | RouterException ex) {
            registry().discoveryFailed(new RemoteDevice(new RemoteDevice.Identity(udn, url), udn.toString()), ex);
            return;
        }
        registry().addDevice(device);
    }

    private RegistryImpl registry() {
        return upnpService.getRegistry();
    }

    /** The root device of a UPnP device description, its relative URLs resolved against URLBase or the description's own. */
    static RemoteDevice parseDescription(URL location, String xml) throws IOException {
        Document document = XMLUtil.parse(xml);
        String base = XMLUtil.text(document, "URLBase");
        URL baseURL = base == null || base.isEmpty() ? location : new URL(base);
        String udn = XMLUtil.text(document, "UDN");
        if (udn == null) throw new IOException(location + ": no UDN in the device description");
        List<RemoteService> services = new ArrayList<>();
        NodeList list = document.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < list.getLength(); i++) {
            Element service = (Element) list.item(i);
            services.add(new RemoteService(XMLUtil.text(service, "serviceType"), XMLUtil.text(service, "serviceId"),
                    new URL(baseURL, XMLUtil.text(service, "controlURL"))));
        }
        String name = XMLUtil.text(document, "friendlyName");
        return new RemoteDevice(new RemoteDevice.Identity(UDN.valueOf(udn), location), name == null ? udn : name,
                services.toArray(new RemoteService[0]));
    }
}
