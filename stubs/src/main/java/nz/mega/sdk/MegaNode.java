// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves. The mega.nz server cannot be
// had here: every login, node fetch and download finishes with an error.
package nz.mega.sdk;

/** A file or folder of the account; this stand-in never has one. */
public abstract class MegaNode {
    public abstract boolean isFolder();

    public abstract String getName();

    public abstract long getSize();

    public abstract long getModificationTime();
}
