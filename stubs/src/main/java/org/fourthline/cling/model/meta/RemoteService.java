// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.meta;

import java.net.URL;

/** A service of a remote device, whose actions are posted to its control URL. */
public class RemoteService {
    private final String serviceType;
    private final String serviceId;
    private final URL controlURL;
    RemoteDevice device;

    public RemoteService(String serviceType, String serviceId, URL controlURL) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
    }

    /** e.g. urn:schemas-upnp-org:service:ContentDirectory:1 */
    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public URL getControlURL() {
        return controlURL;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "(RemoteService) " + serviceId + " " + controlURL;
    }
}
