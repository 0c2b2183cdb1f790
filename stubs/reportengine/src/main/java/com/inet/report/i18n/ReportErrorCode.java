// Stand-in for the report engine API: error codes of the engine itself.
package com.inet.report.i18n;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * Error codes of the engine.
 */
public enum ReportErrorCode implements ErrorCode {
    /** The report run was cancelled. */
    Interrupted( 1 ),
    /** The report needs prompt values that were not given. */
    NeedPrompts( 2 ),
    /** The report has no Factur-X settings. */
    NoFacturXSettings( 3 );

    static {
        ErrorCodeHelper.register( ReportErrorCode.class );
    }

    private final int number;

    ReportErrorCode( int number ) {
        this.number = number;
    }

    @Override
    public int getErrorCodeNumber() {
        return number;
    }
}
