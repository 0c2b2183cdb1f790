// Stand-in for the report engine API: creates the engine's exceptions from error codes.
package com.inet.report;

import com.inet.error.ErrorCode;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Creates {@link ReportException}s. The message is the code's name followed by its parameters,
 * e.g. "MissingField: Seller name".
 */
public class ReportExceptionFactory {

    private ReportExceptionFactory() {
    }

    /**
     * @param code the error code
     * @param params the details of the error
     * @return the exception
     */
    public static ReportException createReportException( ErrorCode code, Object... params ) {
        return new ReportException( code, message( code, params ), null );
    }

    /**
     * @param cause the error that caused this one; its message is added when no parameter is given
     * @param code the error code
     * @param params the details of the error
     * @return the exception
     */
    public static ReportException createReportExceptionWithCause( Throwable cause, ErrorCode code, Object... params ) {
        String message = message( code, params );
        if( params.length == 0 && cause != null ) {
            message += ": " + cause.getMessage();
        }
        return new ReportException( code, message, cause );
    }

    private static String message( ErrorCode code, Object[] params ) {
        if( params.length == 0 ) {
            return code.toString();
        }
        return code + ": " + Arrays.stream( params ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
    }
}
