/*
 * Collects the criteria for selecting work-order products: two boolean switches, a reference text,
 * and five long identifiers for stockroom, customer, delivery point, department and wearer. Every
 * setter returns this, so a filter can be built in one chained expression, for example new
 * DTOWorkOrderProductSelectionFilter().setFilterForCustomer(c).setFilterForWearer(w). Criteria
 * left unset keep their defaults of false, null or 0.
 */
package obvatia.dto.issueworkordersinbatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOWorkOrderProductSelectionFilter implements Serializable {

    /**
     * Both flags default to false when they are not set.
     */
    private boolean filterForWorkOrderProcessedByCurrentBU;
    private boolean filterForPersonalizedGarments;
    /**
     * The only object-typed criterion, and so the only one that can be null; all the others are
     * primitives.
     */
    private String filterForWorkOrderReference;
    /**
     * The five identifier criteria are longs that default to 0. Whether 0 means no restriction is
     * decided by the code that reads them, not here.
     */
    private long filterForWorkOrderProcessingStockroom;
    private long filterForCustomer;
    private long filterForDeliveryPoint;
    private long filterForDepartment;
    private long filterForWearer;

    public boolean isFilterForWorkOrderProcessedByCurrentBU() {
        return filterForWorkOrderProcessedByCurrentBU;
    }

    /**
     * Returns this rather than void so that calls chain. java.beans introspection counts only
     * void-returning methods as setters; Jackson is not affected, because it reaches the fields
     * directly under the field-visibility setting.
     */
    public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderProcessedByCurrentBU(boolean filterForWorkOrderProcessedByCurrentBU) {
        this.filterForWorkOrderProcessedByCurrentBU = filterForWorkOrderProcessedByCurrentBU;
        return this;
    }

    public boolean isFilterForPersonalizedGarments() {
        return filterForPersonalizedGarments;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForPersonalizedGarments(boolean filterForPersonalizedGarments) {
        this.filterForPersonalizedGarments = filterForPersonalizedGarments;
        return this;
    }

    public String getFilterForWorkOrderReference() {
        return filterForWorkOrderReference;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderReference(String filterForWorkOrderReference) {
        this.filterForWorkOrderReference = filterForWorkOrderReference;
        return this;
    }

    public long getFilterForWorkOrderProcessingStockroom() {
        return filterForWorkOrderProcessingStockroom;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForWorkOrderProcessingStockroom(long filterForWorkOrderProcessingStockroom) {
        this.filterForWorkOrderProcessingStockroom = filterForWorkOrderProcessingStockroom;
        return this;
    }

    public long getFilterForCustomer() {
        return filterForCustomer;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForCustomer(long filterForCustomer) {
        this.filterForCustomer = filterForCustomer;
        return this;
    }

    public long getFilterForDeliveryPoint() {
        return filterForDeliveryPoint;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForDeliveryPoint(long filterForDeliveryPoint) {
        this.filterForDeliveryPoint = filterForDeliveryPoint;
        return this;
    }

    public long getFilterForDepartment() {
        return filterForDepartment;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForDepartment(long filterForDepartment) {
        this.filterForDepartment = filterForDepartment;
        return this;
    }

    public long getFilterForWearer() {
        return filterForWearer;
    }

    public DTOWorkOrderProductSelectionFilter setFilterForWearer(long filterForWearer) {
        this.filterForWearer = filterForWearer;
        return this;
    }
}
