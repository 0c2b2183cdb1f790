/*
 * Server exception that, besides its message, can carry whether an item was already scanned out
 * and the scan details for that item. Both extras are set after construction.
 */
package obvatia.bl.pwb;

import obvatia.exceptions.ServerArchipelException;

public class PWBException extends ServerArchipelException {

    /**
     * Defaults to false, and the scan info defaults to null, until the thrower sets them, so a
     * catcher may find no scan info attached.
     */
    private boolean itemAlreadyScannedOut;
    private URIScanInfo URIScanInfo;

    public PWBException(String message) {
        super(message);
    }

    public boolean isItemAlreadyScannedOut() {
        return itemAlreadyScannedOut;
    }

    public void setItemAlreadyScannedOut(boolean itemAlreadyScannedOut) {
        this.itemAlreadyScannedOut = itemAlreadyScannedOut;
    }

    public URIScanInfo getURIScanInfo() {
        return URIScanInfo;
    }

    public void setURIScanInfo(URIScanInfo URIScanInfo) {
        this.URIScanInfo = URIScanInfo;
    }
}
