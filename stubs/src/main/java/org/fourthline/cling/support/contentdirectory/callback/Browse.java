// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.support.contentdirectory.callback;

import java.io.IOException;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * ContentDirectory Browse of objectID; run() reports the DIDL-Lite result parsed to received(), or failure(). A null
 * maxResults asks for all; this stand-in's SortCriterion holds no criterion, so none is sent.
 */
public abstract class Browse extends ActionCallback {
    public enum Status { NO_CONTENT, LOADING, OK }

    public Browse(RemoteService service, String objectID, BrowseFlag flag, String filter, long firstResult,
                  Long maxResults, SortCriterion... orderBy) {
        super(new ActionInvocation<>(service, "Browse"));
        actionInvocation.getInput().put("ObjectID", objectID);
        actionInvocation.getInput().put("BrowseFlag", flag.getProtocolString());
        actionInvocation.getInput().put("Filter", filter);
        actionInvocation.getInput().put("StartingIndex", String.valueOf(firstResult));
        actionInvocation.getInput().put("RequestedCount", String.valueOf(maxResults == null ? 0 : maxResults));
        actionInvocation.getInput().put("SortCriteria", "");
    }

    @Override
    public void success(ActionInvocation invocation) {
        DIDLContent didl;
        try {
            didl = DIDLParser.parse(actionInvocation.getOutput().get("Result"));
        } catch (IOException ex) {
            invocation.setFailure(ex);
            failure(invocation, null, "Invalid DIDL-Lite result: " + ex.getMessage());
            return;
        }
        received(invocation, didl);
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);
}
