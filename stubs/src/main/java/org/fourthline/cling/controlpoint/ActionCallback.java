// Stand-in for Cling UPnP (org.fourthline.cling), which no registry serves: the members the app calls, doing
// SSDP discovery, device descriptions over HTTP and ContentDirectory browsing over SOAP (README "Stand-ins").
package org.fourthline.cling.controlpoint;

import java.io.IOException;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.transport.RouterException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A SOAP action call: run() posts the invocation's input to the service's control URL, then calls success() or failure(). */
public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation<RemoteService> actionInvocation;
    private ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation<RemoteService> actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    /** Runs on the calling thread through the control point's router. */
    @Override
    public void run() {
        RemoteService service = actionInvocation.getService();
        String action = actionInvocation.getActionName();
        StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service.getServiceType() + "\">");
        actionInvocation.getInput().forEach((name, value) -> envelope.append('<').append(name).append('>').append(XMLUtil.escape(value)).append("</").append(name).append('>'));
        envelope.append("</u:").append(action).append("></s:Body></s:Envelope>");
        StreamRequestMessage request = new StreamRequestMessage("POST", service.getControlURL(), envelope.toString());
        request.getHeaders().put("Content-Type", "text/xml; charset=\"utf-8\"");
        request.getHeaders().put("SOAPACTION", "\"" + service.getServiceType() + "#" + action + "\"");

        StreamResponseMessage response;
        try {
            response = controlPoint.getRouter().send(request);
            if (response == null) throw new IOException("The router is disabled");
        } catch (RouterException | IOException ex) {
            actionInvocation.setFailure(ex);
            failure(actionInvocation, null, "Action " + action + " failed: " + ex.getMessage());
            return;
        }
        UpnpResponse operation = response.getOperation();
        Document document;
        try {
            document = XMLUtil.parse(response.getBody());
        } catch (IOException ex) {
            actionInvocation.setFailure(ex);
            failure(actionInvocation, operation, "Action " + action + " failed: " + operation + ", " + ex.getMessage());
            return;
        }
        if (operation.getStatusCode() != 200) {
            // a SOAP fault with the UPnP error
            failure(actionInvocation, operation, "Action " + action + " failed: " + operation + ", UPnP error "
                    + XMLUtil.text(document, "errorCode") + " " + XMLUtil.text(document, "errorDescription"));
            return;
        }
        Element body = (Element) document.getElementsByTagNameNS("*", "Body").item(0);
        for (Element argument : XMLUtil.children(XMLUtil.children(body).get(0))) {
            actionInvocation.getOutput().put(argument.getLocalName(), argument.getTextContent());
        }
        success(actionInvocation);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
