// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves: it logs in, fetches the account's tree and
// downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package nz.mega.sdk;

public class MegaRequest {
}
