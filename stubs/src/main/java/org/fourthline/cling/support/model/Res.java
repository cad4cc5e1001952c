// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.support.model;

/** A resource of an item: its URL, with its size (null when unknown) and resolution (0 when unknown). */
public class Res {
    private final String value;
    private final Long size;
    private final int resolutionX;
    private final int resolutionY;

    public Res(String value, Long size, int resolutionX, int resolutionY) {
        this.value = value;
        this.size = size;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
    }

    public String getValue() {
        return value;
    }

    public Long getSize() {
        return size;
    }

    public int getResolutionX() {
        return resolutionX;
    }

    public int getResolutionY() {
        return resolutionY;
    }
}
