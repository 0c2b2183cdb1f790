package obvatia.dto.issueworkordersinbatch;

import java.io.Serializable;

public class DTOWorkOrderProductSelectionFilter implements Serializable {

    private boolean filterForWorkOrderProcessedByCurrentBU;
    private boolean filterForPersonalizedGarments;
    private String filterForWorkOrderReference;

    public boolean isFilterForWorkOrderProcessedByCurrentBU() {
        return filterForWorkOrderProcessedByCurrentBU;
    }

    public void setFilterForWorkOrderProcessedByCurrentBU(boolean filterForWorkOrderProcessedByCurrentBU) {
        this.filterForWorkOrderProcessedByCurrentBU = filterForWorkOrderProcessedByCurrentBU;
    }

    public boolean isFilterForPersonalizedGarments() {
        return filterForPersonalizedGarments;
    }

    public String getFilterForWorkOrderReference() {
        return filterForWorkOrderReference;
    }
}
