/*
 * Pairs the count of containers already scanned with the count still left to scan. Both are ints
 * that default to 0, and TLATruckLoadingInfoDTO carries the same two figures. Jackson reads the
 * fields directly.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAScannedContainersDTO implements Serializable {

    private int scannedContainers;
    private int leftToScanContainers;

    public int getScannedContainers() {
        return scannedContainers;
    }

    public void setScannedContainers(int scannedContainers) {
        this.scannedContainers = scannedContainers;
    }

    public int getLeftToScanContainers() {
        return leftToScanContainers;
    }

    public void setLeftToScanContainers(int leftToScanContainers) {
        this.leftToScanContainers = leftToScanContainers;
    }
}
