// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves. The mega.nz server cannot be
// had here: every login, node fetch and download finishes with an error.
package nz.mega.sdk;

public interface MegaRequestListenerInterface {
    void onRequestStart(MegaApiJava api, MegaRequest request);

    void onRequestUpdate(MegaApiJava api, MegaRequest request);

    void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);

    void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);
}
