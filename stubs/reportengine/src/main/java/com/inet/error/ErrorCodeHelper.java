// Stand-in for the report engine API: the registry of error code numbers.
package com.inet.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the error codes of the engine and its plug-ins; a number can belong to one code only.
 */
public class ErrorCodeHelper {

    private static final Map<Integer, ErrorCode> CODES = new ConcurrentHashMap<>();

    private ErrorCodeHelper() {
    }

    /**
     * Registers every constant of an error code enum.
     *
     * @param codes the enum class
     * @throws IllegalStateException if a number already belongs to a code of another enum
     */
    public static void register( Class<? extends ErrorCode> codes ) {
        for( ErrorCode code : codes.getEnumConstants() ) {
            ErrorCode known = CODES.putIfAbsent( code.getErrorCodeNumber(), code );
            if( known != null && known != code ) {
                throw new IllegalStateException( "Error code number " + code.getErrorCodeNumber() + " of " + code + " is already used by " + known );
            }
        }
    }
}
