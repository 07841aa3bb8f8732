// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

public final class CraftARError {

    static final int BAD_COLLECTION = 1;
    static final int NO_FRAME = 2;

    private final int errorCode;
    private final String errorMessage;

    CraftARError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
