// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.model.meta;

public abstract class RemoteService {
    /** e.g. urn:schemas-upnp-org:service:ContentDirectory:1 */
    public abstract String getServiceType();

    public abstract String getServiceId();

    public abstract RemoteDevice getDevice();
}
