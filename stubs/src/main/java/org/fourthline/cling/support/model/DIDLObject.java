// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.support.model;

public abstract class DIDLObject {
    public abstract String getId();

    public abstract String getTitle();

    public abstract <P extends Property<?>> P getFirstProperty(Class<P> propertyClass);

    public abstract static class Property<V> {
        public abstract V getValue();

        public interface DC {
            /** dc:date */
            abstract class DATE extends Property<String> {
            }
        }
    }
}
