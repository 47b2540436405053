package com.alnolix.pclservice;

/**
 * The result code returned by the PCL file sharing server
 */
public enum PCLFileSharingResult
{
    /**
     * Success
     */
    PCLFileSharingResultOk(0),

    /**
     * Errno
     */
    PCLFileSharingResultErrno(-1),

    /**
     * Internal resource error
     */
    PCLFileSharingResultInternalResourceError(-10000),

    /**
     * Invalid parameter error
     */
    PCLFileSharingResultInvalidParameterError(-10001),

    /**
     * Invalid handler error
     */
    PCLFileSharingResultInvalidHandlerError(-10002),

    /**
     * invalid rights error
     */
    PCLFileSharingResultInvalidRightsError(-10003),

    /**
     * Aborted error
     */
    PCLFileSharingResultAbortedError(-10004),

    /**
     * Communication error
     */
    PCLFileSharingResultCommunicationError(-10005),

    /**
     * Timeout error
     */
    PCLFileSharingResultTimeoutError(-10006),

    /**
     * Protocol error
     */
    PCLFileSharingResultProtocolError(-10007),

    /**
     * Interrupted error
     */
    PCLFileSharingResultInterruptedError(-10008),

	/**
	 * Compression error
	 */
	PCLFileSharingResultCompressionError(-10009),

    /**
     * Invalid package error
     */
    PCLFileSharingResultInvalidPackageError(-10010),

    /**
     * Identification error
     */
    PCLFileSharingResultIdentificationError(-10011),

    /**
     * Injection error
     */
    PCLFileSharingResultInjectionError(-10012),

	/**
	 * Nothing to install error
	 */
	PCLFileSharingResultNothingToInstallError(-10013),

    /**
     * Installation error
     */
    PCLFileSharingResultInstallationError(-10014),

	/**
	 * Invalid packages list error
	 */
	PCLFileSharingResultInvalidPackageListError(-10015),

	/**
	 * Invalid call error
	 */
	PCLFileSharingResultInvalidCallError(-10016),

    /**
     * A connection error occured on RDP server
     */
    PCLFileSharingResultConnectionError (-10017),

    /**
     * Data were sent to the FS Server. They will be exploited later when it's possible (Online Transfer only)
     */
    PCLFileSharingResultPostponedJob (-10018),

    /**
     * An error occured on the server side
     */
    PCLFileSharingResultServerError (-10019),

    /**
     * An error occured on the file system accesses
     */
    PCLFileSharingResultFileSystemError (-10020),

    /**
     * The connection is refused by the server (typically because of too many connections)
     */
    PCLFileSharingResultRefusedError (-10021),


    /**
     * Terminal disconnected
     */
    PCLFileSharingResultTerminalDisconnected(-20000),

	/**
	 * Unknown error
	 */
	PCLFileSharingResultUnknown(-30000);

    /**
     * Enum constants are single instances. errno therefore holds the last code given to get() and
     * is shared by everyone holding PCLFileSharingResultErrno.
     */
    private int errno = 0;
    private final int value;

    PCLFileSharingResult(int value)
    {
        this.value = value;
    }
    /**
     * get the value
     * @return returns an integer value
     */
    public int getValue()
    {
        // Only the Errno constant reports its stored errno in place of its own -1.
        if(value == -1) return errno;
        else return value;
    }

    /**
     * set errno
     * @param errno the errno value
     * @return this result
     */
    private PCLFileSharingResult setErrno(int errno)
    {
        this.errno = errno;
        return this;
    }

    /**
     * get the result
     * @param value the raw result code
     * @return returns the matching PCLFileSharingResult, else returns unknown
     */
    static PCLFileSharingResult get(int value)
    {
        // Every code from -1 down to -9999 maps to Errno. For example, get(-2) returns Errno, and
        // its getValue() is then -2.
        if(value < PCLFileSharingResultOk.value && value > PCLFileSharingResultInternalResourceError.value)
        {
            return PCLFileSharingResultErrno.setErrno(value);
        }
        for (PCLFileSharingResult result : values())
        {
            // Compares getValue(), not the raw value. Unlisted codes such as -10050, or any
            // positive code, fall through to Unknown.
            if (result.getValue() == value) return result;
        }
        return PCLFileSharingResultUnknown;
    }
}
