// Stand-in for the report engine API: a numbered error code.
package com.inet.error;

/**
 * An error code with a number that is unique among all registered codes.
 */
public interface ErrorCode {

    /**
     * @return the number of this code
     */
    int getErrorCodeNumber();
}
