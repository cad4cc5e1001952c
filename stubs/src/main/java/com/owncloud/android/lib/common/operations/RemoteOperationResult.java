// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.common.operations;

import java.io.InterruptedIOException;
import java.util.List;

import com.owncloud.android.lib.common.network.CertificateCombinedException;

public class RemoteOperationResult {
    public enum ResultCode { OK, UNHANDLED_HTTP_CODE, TIMEOUT, SSL_ERROR, UNKNOWN_ERROR }

    private final boolean success;
    private final int httpCode;
    private final ResultCode code;
    private final Exception exception;
    private final List<Object> data;

    /** The server answered httpCode; data holds what the operation read. */
    public RemoteOperationResult(int httpCode, List<Object> data) {
        this.success = httpCode >= 200 && httpCode < 300;
        this.httpCode = httpCode;
        this.code = success ? ResultCode.OK : ResultCode.UNHANDLED_HTTP_CODE;
        this.exception = null;
        this.data = data;
    }

    /** The operation failed with e before the server answered; an untrusted certificate is reported as itself. */
    public RemoteOperationResult(Exception e) {
        Exception cause = e;
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateCombinedException) cause = (CertificateCombinedException) t;
        }
        this.success = false;
        this.httpCode = -1;
        this.code = e instanceof InterruptedIOException ? ResultCode.TIMEOUT
                : cause instanceof CertificateCombinedException ? ResultCode.SSL_ERROR : ResultCode.UNKNOWN_ERROR;
        this.exception = cause;
        this.data = null;
    }

    public boolean isSuccess() { return success; }
    /** -1 when the server did not answer */
    public int getHttpCode() { return httpCode; }
    public ResultCode getCode() { return code; }
    public Exception getException() { return exception; }
    public List<Object> getData() { return data; }
}
