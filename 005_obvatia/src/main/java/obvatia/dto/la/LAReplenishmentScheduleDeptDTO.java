/*
 * Links one distribution point to a customer's replenishment schedule, under its own ID and with a
 * count sequence.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAReplenishmentScheduleDeptDTO implements Serializable {

    private long replenishmentScheduleDeptId;
    private long customerId;
    /**
     * Holds the same kind of identifier as the replenishmentScheduleId field of
     * LAReplenishmentScheduleDTO; nothing here checks that such a schedule exists or belongs to
     * customerId.
     */
    private long replenishmentScheduleId;
    private long distributionPointId;
    private long countsequence;

    public void setReplenishmentScheduleDeptId(long replenishmentScheduleDeptId) {
        this.replenishmentScheduleDeptId = replenishmentScheduleDeptId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setReplenishmentScheduleId(long replenishmentScheduleId) {
        this.replenishmentScheduleId = replenishmentScheduleId;
    }

    public void setDistributionPointId(long distributionPointId) {
        this.distributionPointId = distributionPointId;
    }

    public void setCountsequence(long countsequence) {
        this.countsequence = countsequence;
    }
}
