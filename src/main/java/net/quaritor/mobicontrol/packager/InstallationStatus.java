package net.quaritor.mobicontrol.packager;

/**
 * Maps install outcomes to DS protocol codes. Codes are not unique: FILE_FAILED and EXCEPTION both
 * send 5, and OK and TERMINATED both send 0.
 */
enum InstallationStatus {

    OK(0),
    FILE_FAILED(5),
    EXCEPTION(5), // there was exception during package actions, such as downloading, installing etc
    INCOMPATIBILITY(9),
    ABORTED(13),
    TERMINATED(0), //Success according to DS statuses
    INVALID_PACKAGE(10);

    private int protocolErrorCode;

    InstallationStatus(final int code) {
        protocolErrorCode = code;
    }

    /**
     * Get error code for DS protocol version
     *
     * @return code
     */
    public int getProtocolErrorCode() {
        return protocolErrorCode;
    }

}
