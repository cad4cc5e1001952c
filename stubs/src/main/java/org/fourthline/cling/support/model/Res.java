// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.support.model;

/** A resource of an item: an http URL with its size and resolution (0 when unknown). */
public abstract class Res {
    public abstract String getValue();

    public abstract Long getSize();

    public abstract int getResolutionX();

    public abstract int getResolutionY();
}
