// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves. The mega.nz server cannot be
// had here: every login, node fetch and download finishes with an error.
package nz.mega.sdk;

public class MegaTransfer {
}
