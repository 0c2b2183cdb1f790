package obvatia.dto.issueworkordersinbatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
