/*
 * Models one delivery signature entity: barcode, GPS values as text, the signer's identification,
 * scan timestamp, a scanned flag, the signature image and the linked Stop. Both constructors pass
 * the id to PersistentObject and then call fillDefaultValues, so every new instance starts from
 * the same defaults. The no-arg form passes id -1.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.util.InternalImage;

import java.sql.Timestamp;

public class DeliverySignature extends PersistentObject {
    private String barcode;
    /**
     * gpsLength, gpsTime and gpsWidth are strings, not numbers; nothing here parses them or checks
     * their format.
     */
    private String gpsLength;
    private String gpsTime;
    private String gpsWidth;
    private String personIdentification;
    private Timestamp scanTimestamp;
    private boolean scannedYN;
    private InternalImage signature;
    private Stop stop;

    public DeliverySignature() {
        this(-1);
    }

    public DeliverySignature(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGpsLength() {
        return gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getGpsWidth() {
        return gpsWidth;
    }

    public void setGpsWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public String getPersonIdentification() {
        return personIdentification;
    }

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public Timestamp getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    /**
     * A boolean with a get-style getter, so callers must use getScannedYN rather than an
     * is-prefixed name.
     */
    public boolean getScannedYN() {
        return scannedYN;
    }

    public void setScannedYN(boolean scannedYN) {
        this.scannedYN = scannedYN;
    }

    public InternalImage getSignature() {
        return signature;
    }

    public void setSignature(InternalImage signature) {
        this.signature = signature;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * This method is public, so calling it on a filled instance resets every field. Text fields
     * become empty strings rather than null, while scanTimestamp, signature and stop become null.
     * Only those three need a null check after a reset.
     */
    public void fillDefaultValues() {
        barcode = "";
        gpsLength = "";
        gpsTime = "";
        gpsWidth = "";
        personIdentification = "";
        scanTimestamp = null;
        scannedYN = false;
        signature = null;
        stop = null;
    }
}
