// Stand-in for the report engine API: the checked exception of the engine.
package com.inet.report;

import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * An error of the engine or a plug-in, with the number of its {@link ErrorCode}. Created by the
 * {@link ReportExceptionFactory}.
 */
public class ReportException extends Exception implements HasErrorCode {

    private final int errorCode;

    ReportException( ErrorCode code, String message, Throwable cause ) {
        super( message, cause );
        this.errorCode = code.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
