// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.support.contentdirectory;

import java.io.IOException;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Element;

/** Reads DIDL-Lite: its containers, and its items (image items by their upnp:class) with their resources. */
public class DIDLParser {
    /**
     * Unlike Cling, whose parser is used through an instance, this stub's parse is static.
     */
    public static DIDLContent parse(String xml) throws IOException {
        if (xml == null) throw new IOException("No DIDL-Lite");
        DIDLContent content = new DIDLContent();
        for (Element element : XMLUtil.children(XMLUtil.parse(xml).getDocumentElement())) {
            String id = element.getAttribute("id");
            String title = XMLUtil.text(element, "title");
            if (title == null) title = "";
            DIDLObject object;
            if ("container".equals(element.getLocalName())) {
                object = new Container(id, title);
                content.getContainers().add((Container) object);
            } else if ("item".equals(element.getLocalName())) {
                String upnpClass = XMLUtil.text(element, "class");
                // Any upnp:class under object.item.imageItem becomes a plain ImageItem in this
                // stub, where Cling builds the matching subclass, such as Photo.
                Item item = upnpClass != null && upnpClass.startsWith("object.item.imageItem")
                        ? new ImageItem(id, title) : new Item(id, title);
                for (Element res : XMLUtil.children(element)) {
                    if (!"res".equals(res.getLocalName())) continue;
                    String size = res.getAttribute("size");
                    String[] resolution = res.getAttribute("resolution").split("x");
                    item.getResources().add(new Res(res.getTextContent().trim(), size.isEmpty() ? null : Long.valueOf(size),
                            resolution.length == 2 ? Integer.parseInt(resolution[0]) : 0, resolution.length == 2 ? Integer.parseInt(resolution[1]) : 0));
                }
                content.getItems().add(item);
                object = item;
            } else {
                continue;
            }
            String date = XMLUtil.text(element, "date");
            // Only dc:date is kept as a property in this stub, while Cling's parser reads many
            // more, such as dc:creator.
            if (date != null) object.getProperties().add(new DIDLObject.Property.DC.DATE(date));
        }
        return content;
    }
}
