// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.support.model.item;

/** An item whose upnp:class is object.item.imageItem or below it. */
public class ImageItem extends Item {
    public ImageItem(String id, String title) {
        super(id, title);
    }
}
