/*
 * Wraps a UniqueConstrainedException, reusing its message and keeping it as the cause.
 */
package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

public class LockerAlreadyExistsException extends ServerArchipelException {

    public LockerAlreadyExistsException(UniqueConstrainedException uce) {
        super(uce.getMessage(), uce);
    }
}
