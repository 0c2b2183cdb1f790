/*
 * Holds one rejected soil-count line: product, size definition, finishing method, rejected count,
 * an internalProcessingBUID, and the nonconformity records grouped by an integer action key.
 * Access is through plain getters and setters with no validation.
 */
package obvatia.bl.billing;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.entities.billing.SoilCountLineNonConf;

import java.util.List;
import java.util.Map;

public class SoilCountLineWSRejectedDTO {

    private Product product;
    private SizeDefinition sizeDefinition;
    private FinishingMethod finishingMethod;
    private int countRejected;
    private long internalProcessingBUID;
    /**
     * Keyed by action value, each entry holding that action's nonconformity records. It is null
     * until set.
     */
    private Map<Integer, List<SoilCountLineNonConf>> soilCountLineNonConfPerActionMap;

    public SoilCountLineWSRejectedDTO() {
        // default constructor
    }

    /**
     * Copies only product, size definition and finishing method, and the copy shares those object
     * references with the source. The rejected count and internalProcessingBUID start at 0, and
     * the map starts null.
     */
    public SoilCountLineWSRejectedDTO(SoilCountLineWSRejectedDTO soilCountLineWSRejectedDTO) {
        this.product = soilCountLineWSRejectedDTO.getProduct();
        this.sizeDefinition = soilCountLineWSRejectedDTO.getSizeDefinition();
        this.finishingMethod = soilCountLineWSRejectedDTO.getFinishingMethod();
    }


    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public long getInternalProcessingBUID() {
        return internalProcessingBUID;
    }

    public void setInternalProcessingBUID(long internalProcessingBUID) {
        this.internalProcessingBUID = internalProcessingBUID;
    }

    public Map<Integer, List<SoilCountLineNonConf>> getSoilCountLineNonConfPerActionMap() {
        return soilCountLineNonConfPerActionMap;
    }

    public void setSoilCountLineNonConfPerActionMap(Map<Integer, List<SoilCountLineNonConf>> soilCountLineNonConfPerActionMap) {
        this.soilCountLineNonConfPerActionMap = soilCountLineNonConfPerActionMap;
    }

    public int getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(int countRejected) {
        this.countRejected = countRejected;
    }
}
