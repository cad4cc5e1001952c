// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

/** A device found on the network; this stand-in never finds one. */
public abstract class RemoteDevice extends Device {
    public abstract String getDisplayString();

    public abstract Identity getIdentity();

    public abstract RemoteService[] getServices();

    public interface Identity {
        UDN getUdn();
    }
}
