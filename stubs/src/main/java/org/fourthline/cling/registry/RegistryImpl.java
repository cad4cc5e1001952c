// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

/**
 * Keeps the remote devices by UDN and tells its listeners of each change, one change at a time (so each sees the
 * devices as they stand after it), on the thread that made it; nothing after shutdown.
 */
public class RegistryImpl implements Registry {
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners;
    private boolean shutdown;

    public RegistryImpl(RegistryListener... listeners) {
        this.listeners = Arrays.asList(listeners);
    }

    @Override
    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn) {
        return devices.get(udn);
    }

    public synchronized void addDevice(RemoteDevice device) {
        if (shutdown) return;
        boolean known = devices.put(device.getIdentity().getUdn(), device) != null;
        for (RegistryListener listener : listeners) {
            if (known) listener.remoteDeviceUpdated(this, device);
            else listener.remoteDeviceAdded(this, device);
        }
    }

    public synchronized void removeDevice(UDN udn) {
        RemoteDevice device = devices.remove(udn);
        if (device != null) for (RegistryListener listener : listeners) listener.remoteDeviceRemoved(this, device);
    }

    public synchronized void discoveryFailed(RemoteDevice device, Exception ex) {
        if (shutdown) return;
        for (RegistryListener listener : listeners) listener.remoteDeviceDiscoveryFailed(this, device, ex);
    }

    public synchronized void shutdown() {
        for (RegistryListener listener : listeners) listener.beforeShutdown(this);
        shutdown = true;
        devices.clear();
        for (RegistryListener listener : listeners) listener.afterShutdown();
    }
}
