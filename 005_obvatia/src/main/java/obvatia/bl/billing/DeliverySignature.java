package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.util.InternalImage;

import java.sql.Timestamp;

public class DeliverySignature extends PersistentObject {
    private String barcode;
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

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGpsLength() {
        return gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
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

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public void setScannedYN(boolean scannedYN) {
        this.scannedYN = scannedYN;
    }

    public void setSignature(InternalImage signature) {
        this.signature = signature;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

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
