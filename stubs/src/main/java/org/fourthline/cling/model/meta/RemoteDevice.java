// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDN;

/** A device found on the network, as its description (at the identity's descriptor URL) tells it. */
public class RemoteDevice extends Device {
    private final Identity identity;
    private final String displayString;
    private final RemoteService[] services;

    public RemoteDevice(Identity identity, String displayString, RemoteService... services) {
        this.identity = identity;
        this.displayString = displayString;
        this.services = services;
        for (RemoteService service : services) service.device = this;
    }

    /** The description's friendly name. */
    public String getDisplayString() {
        return displayString;
    }

    public Identity getIdentity() {
        return identity;
    }

    public RemoteService[] getServices() {
        return services;
    }

    @Override
    public String toString() {
        return "(RemoteDevice) " + displayString + " " + identity.getUdn() + " at " + identity.getDescriptorURL();
    }

    public static class Identity {
        private final UDN udn;
        private final URL descriptorURL;

        public Identity(UDN udn, URL descriptorURL) {
            this.udn = udn;
            this.descriptorURL = descriptorURL;
        }

        public UDN getUdn() {
            return udn;
        }

        public URL getDescriptorURL() {
            return descriptorURL;
        }
    }
}
