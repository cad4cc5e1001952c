// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.support.model;

import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/** A browse result; this stand-in never produces one. */
public abstract class DIDLContent {
    public abstract List<Container> getContainers();

    public abstract List<Item> getItems();
}
