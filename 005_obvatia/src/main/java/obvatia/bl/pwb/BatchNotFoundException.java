/*
 * Member-less subclass of ServerArchipelException, catchable apart from its parent.
 */
package obvatia.bl.pwb;

import obvatia.exceptions.ServerArchipelException;

public class BatchNotFoundException extends ServerArchipelException {
}
