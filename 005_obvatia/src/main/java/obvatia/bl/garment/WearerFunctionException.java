/*
 * Carries a message up to ServerArchipelException and adds no fields or behaviour.
 */
package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;

public class WearerFunctionException extends ServerArchipelException {

    public WearerFunctionException(String message) {
        super(message);
    }
}
