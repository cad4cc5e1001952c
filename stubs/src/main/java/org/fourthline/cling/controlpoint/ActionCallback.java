// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {
    private ControlPoint controlPoint;

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    /** Runs on the calling thread; with no UPnP transport the action always fails. */
    @Override
    public void run() {
        UnsupportedOperationException cause = new UnsupportedOperationException("UPnP is not available in this build");
        failure(new ActionInvocation<>(cause), null, cause.getMessage());
    }

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
