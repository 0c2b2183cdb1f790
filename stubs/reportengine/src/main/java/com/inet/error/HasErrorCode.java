// Stand-in for the report engine API: an exception that carries an error code number.
package com.inet.error;

/**
 * Implemented by exceptions that carry the number of an {@link ErrorCode}.
 */
public interface HasErrorCode {

    /**
     * @return the number of the error code
     */
    int getErrorCode();
}
