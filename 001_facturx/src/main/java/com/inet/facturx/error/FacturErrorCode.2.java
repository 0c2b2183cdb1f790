package com.inet.facturx.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * The error codes of the Factur-X plugin.
 */
public enum FacturErrorCode implements ErrorCode
{
    /**
     * Each constant carries a fixed number from 800 upward, returned by getErrorCodeNumber.
     */
    FacturError( 800 ) ,
    ProfileNotFound( 801 ),
    MissingField( 802 ),
    NotAllowedValue( 803 ),
    DoubleValue( 804 ),
    NoValueExpected( 805 ),
    UnknowTypForNode( 806 ),
    InvalidValueType( 807 ),
    InvalidValueToken( 808 ),
    CanReadField( 809 ),
    RequiredDecimalField ( 810 ),
    InvalidFacturXML( 811 ),
    NoFacturProfilSelected( 812 ),
    DifferentValues( 813 );

    /**
     * The static initializer registers these codes with ErrorCodeHelper as soon as the enum class
     * is initialized.
     */
    static
    {
        ErrorCodeHelper.register( FacturErrorCode.class );
    }

    private int errorCode;

    private FacturErrorCode( int errorCode )
    {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCodeNumber()
    {
        return errorCode;
    }
}
