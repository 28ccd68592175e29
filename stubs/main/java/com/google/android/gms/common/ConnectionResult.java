// Stand-in for Google Play Services' ConnectionResult (old API, not served): the result codes the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int fErrorCode;

    public ConnectionResult(int aErrorCode) {
        fErrorCode = aErrorCode;
    }

    public int getErrorCode() {
        return fErrorCode;
    }
}
