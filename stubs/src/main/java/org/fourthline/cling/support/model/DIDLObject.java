// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

/** A container or an item of a DIDL-Lite result. */
public abstract class DIDLObject {
    private final String id;
    private final String title;
    private final List<Property<?>> properties = new ArrayList<>();

    protected DIDLObject(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    /** The dc:title, "" when it has none. */
    public String getTitle() {
        return title;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The first property of that class, or null. */
    public <P extends Property<?>> P getFirstProperty(Class<P> propertyClass) {
        for (Property<?> property : properties) {
            if (propertyClass.isInstance(property)) return propertyClass.cast(property);
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + id + " " + title;
    }

    public abstract static class Property<V> {
        private final V value;

        protected Property(V value) {
            this.value = value;
        }

        public V getValue() {
            return value;
        }

        public interface DC {
            /** dc:date */
            class DATE extends Property<String> {
                public DATE(String value) {
                    super(value);
                }
            }
        }
    }
}
