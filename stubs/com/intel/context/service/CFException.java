// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

public class CFException extends Exception {
    public enum Source { CFERROR_SRC_INTERFACE }

    public enum ErrorCode { CFERROR_INTERNAL }

    public CFException(String message, Source source, ErrorCode code) {
        super(message + " (" + source + ", " + code + ")");
    }
}
