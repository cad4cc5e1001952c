// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves: it logs in, fetches the account's tree and
// downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package nz.mega.sdk;

/** The MEGA API error codes. */
public class MegaError {
    public static final int API_OK = 0;
    public static final int API_EINTERNAL = -1;
    public static final int API_EARGS = -2;
    public static final int API_EAGAIN = -3;
    public static final int API_ERATELIMIT = -4;
    public static final int API_EFAILED = -5;
    public static final int API_ETOOMANY = -6;
    public static final int API_ERANGE = -7;
    public static final int API_EEXPIRED = -8;
    public static final int API_ENOENT = -9;
    public static final int API_ECIRCULAR = -10;
    public static final int API_EACCESS = -11;
    public static final int API_EEXIST = -12;
    public static final int API_EINCOMPLETE = -13;
    public static final int API_EKEY = -14;
    public static final int API_ESID = -15;
    public static final int API_EBLOCKED = -16;
    public static final int API_EOVERQUOTA = -17;
    public static final int API_ETEMPUNAVAIL = -18;
    public static final int API_ETOOMANYCONNECTIONS = -19;
    public static final int API_EWRITE = -20;
    public static final int API_EREAD = -21;
    public static final int API_EAPPKEY = -22;
    public static final int API_ESSL = -23;
    public static final int API_EGOINGOVERQUOTA = -24;
    public static final int API_EMFAREQUIRED = -26;
    public static final int PAYMENT_ECARD = -101;
    public static final int PAYMENT_EBILLING = -102;
    public static final int PAYMENT_EFRAUD = -103;
    public static final int PAYMENT_ETOOMANY = -104;
    public static final int PAYMENT_EBALANCE = -105;
    public static final int PAYMENT_EGENERIC = -106;

    private final int errorCode;
    private final String errorString;

    public MegaError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
