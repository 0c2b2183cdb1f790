package obvatia.bl.pwb;

import obvatia.exceptions.ServerArchipelException;

public class PWBException extends ServerArchipelException {

    private boolean itemAlreadyScannedOut;
    private URIScanInfo URIScanInfo;

    public PWBException(String message) {
        super(message);
    }

    public void setItemAlreadyScannedOut(boolean itemAlreadyScannedOut) {
        this.itemAlreadyScannedOut = itemAlreadyScannedOut;
    }

    public void setURIScanInfo(URIScanInfo URIScanInfo) {
        this.URIScanInfo = URIScanInfo;
    }
}
