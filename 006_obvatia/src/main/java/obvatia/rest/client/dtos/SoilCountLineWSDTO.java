/*
 * Holds one counted line: three int counters; references to a product, a finishing method and a
 * size definition; a list of SoilCountLineNonConfResource entries; two line IDs; a workstation ID;
 * and an unrelatedLoan flag. The class does no arithmetic or validation: each setter stores its
 * value as given and each getter returns it.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.entities.SoilCountLineNonConfResource;

public class SoilCountLineWSDTO {

    /**
     * The three counters are independent ints and are not checked, so negative values are stored,
     * and none is derived from the others or from the list.
     */
    private int countAbused;
    private int countKeyPad;
    private int countRejected;
    private FinishingMethodResource finishingMethod;
    private ProductResource product;
    private SizeDefinitionResource sizeDefinition;
    /**
     * The soilCountLineID and soilCountLineWSID are two separate longs; nothing here keeps them
     * related, and both read 0 until set.
     */
    private long soilCountLineID;
    /**
     * Kept by reference and may be null or empty; it is not compared with countRejected or any
     * other counter.
     */
    private List<SoilCountLineNonConfResource> soilCountLineNonConfList;
    private long soilCountLineWSID;
    private long workstationID;
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean unrelatedLoan;

    public int getCountAbused() {
        return countAbused;
    }

    public void setCountAbused(int countAbused) {
        this.countAbused = countAbused;
    }

    public int getCountKeyPad() {
        return countKeyPad;
    }

    public void setCountKeyPad(int countKeyPad) {
        this.countKeyPad = countKeyPad;
    }

    public int getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(int countRejected) {
        this.countRejected = countRejected;
    }

    public FinishingMethodResource getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodResource finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public ProductResource getProduct() {
        return product;
    }

    public void setProduct(ProductResource product) {
        this.product = product;
    }

    public SizeDefinitionResource getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public long getSoilCountLineID() {
        return soilCountLineID;
    }

    public void setSoilCountLineID(long soilCountLineID) {
        this.soilCountLineID = soilCountLineID;
    }

    public List<SoilCountLineNonConfResource> getSoilCountLineNonConfList() {
        return soilCountLineNonConfList;
    }

    /**
     * Stores the caller's list, so adding to it afterwards also adds to what
     * getSoilCountLineNonConfList returns.
     */
    public void setSoilCountLineNonConfList(List<SoilCountLineNonConfResource> soilCountLineNonConfList) {
        this.soilCountLineNonConfList = soilCountLineNonConfList;
    }

    public long getSoilCountLineWSID() {
        return soilCountLineWSID;
    }

    public void setSoilCountLineWSID(long soilCountLineWSID) {
        this.soilCountLineWSID = soilCountLineWSID;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    public boolean isUnrelatedLoan() {
        return unrelatedLoan;
    }

    public void setUnrelatedLoan(boolean unrelatedLoan) {
        this.unrelatedLoan = unrelatedLoan;
    }
}
