// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves. It has no UPnP transport:
// discovery finds no device and every action (a browse) fails.
package org.fourthline.cling.model.action;

public class ActionInvocation<S> {
    private final Exception failure;

    public ActionInvocation(Exception failure) {
        this.failure = failure;
    }

    public Exception getFailure() {
        return failure;
    }
}
