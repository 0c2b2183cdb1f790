/*
 * Carries two int counters, approved and rejected, each 0 until set. The class keeps no total and
 * does not check that either counter is non-negative.
 */
package obvatia.rest.client.dtos;

public class MultireadCountsDTO {

    private int approvedCount;
    private int rejectedCount;

    public int getApprovedCount() {
        return approvedCount;
    }

    public void setApprovedCount(int approvedCount) {
        this.approvedCount = approvedCount;
    }

    public int getRejectedCount() {
        return rejectedCount;
    }

    public void setRejectedCount(int rejectedCount) {
        this.rejectedCount = rejectedCount;
    }
}
