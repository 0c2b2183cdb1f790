package com.inet.facturx.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * Error codes of the Factur-X plugin.
 */
public enum FacturErrorCode implements ErrorCode
{
    /**
     * Codes run from 800 upward in declaration order; a new constant needs a number not used by
     * any other code registered with the helper.
     */
    FacturError( 800 ),
    ProfileNotFound( 801 ),
    MissingField( 802 ),
    NotAllowedValue( 803 ),
    DoubleValue( 804 ),
    NoValueExpected( 805 ),
    UnknowTypForNode( 806 ),
    InvalidValueType( 807 ),
    InvalidValueToken( 808 ),
    CanReadField( 809 ),
    RequiredDecimalField( 810 ),
    InvalidFacturXML( 811 ),
    NoFacturProfilSelected( 812 ),
    DifferentValues( 813 );

    private int errorCode;

    FacturErrorCode( int code )
    {
        errorCode = code;
    }

    /**
     * Get the number of this error code
     *
     * @return the error code number
     */
    public int getErrorCodeNumber()
    {
        return errorCode;
    }

    /**
     * Registration runs when the enum class is first initialized, so codes are known to the helper
     * only after any constant is touched.
     */
    static
    {
        ErrorCodeHelper.register( FacturErrorCode.class );
    }

}
