/*
 * Bundles the values of a statement-generation filter into one serializable object: customer
 * number and chain code ranges, frequency id, statement and cut-off dates, zero-amount inclusion,
 * sort choice, default business unit, a business unit list and a statement type. All values are
 * set once by the single constructor and exposed only through getters. After creation, the filter
 * can therefore change only through the list it shares with its caller.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

public class DTOGenerateStatementsDlgFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean includeZeroAmount;
    /**
     * Both dates are plain long values; the class never interprets them.
     */
    private long lcutOffDate;
    private long lstatementDate;
    private int statementType;
    /**
     * Each min/max pair is stored as given; nothing checks that the minimum is not above the
     * maximum.
     */
    private long minCustNo;
    private long maxCustNo;
    private String minChainCode;
    private String maxChainCode;
    private long frequencyID;
    private int sortOn;
    private long defaultBUId;
    /**
     * The constructor keeps the caller's list reference, so later changes the caller makes to that
     * list show through getBusinessUnits.
     */
    private List<Long> businessUnits;

    public boolean isIncludeZeroAmount() {
        return includeZeroAmount;
    }

    /**
     * Returns the same field as isIncludeZeroAmount, so either accessor name gives the same
     * answer.
     */
    public boolean getIncludeZeroAmount() {
        return includeZeroAmount;
    }

    public long getLcutOffDate() {
        return lcutOffDate;
    }

    public long getLstatementDate() {
        return lstatementDate;
    }

    public int getStatementType() {
        return statementType;
    }

    public long getMinCustNo() {
        return minCustNo;
    }

    public long getMaxCustNo() {
        return maxCustNo;
    }

    public String getMinChainCode() {
        return minChainCode;
    }

    public String getMaxChainCode() {
        return maxChainCode;
    }

    public long getFrequencyID() {
        return frequencyID;
    }

    public int getSortOn() {
        return sortOn;
    }

    public long getDefaultBUId() {
        return defaultBUId;
    }

    public List<Long> getBusinessUnits() {
        return businessUnits;
    }

    /**
     * Parameter order differs from field order: the statement date comes before the cut-off date,
     * and statementType comes last. Both dates and several ids are longs, so swapping adjacent
     * arguments still compiles.
     */
    public DTOGenerateStatementsDlgFilter(long minCustNo, long maxCustNo, String minChainCode, String maxChainCode, long frequencyID,
            long lstatementDate, long lcutOffDate, boolean includeZeroAmount, int sortOn, long defaultBUId, List<Long> businessUnits,
            int statementType) {
        this.minCustNo = minCustNo;
        this.maxCustNo = maxCustNo;
        this.minChainCode = minChainCode;
        this.maxChainCode = maxChainCode;
        this.frequencyID = frequencyID;
        this.lstatementDate = lstatementDate;
        this.lcutOffDate = lcutOffDate;
        this.includeZeroAmount = includeZeroAmount;
        this.sortOn = sortOn;
        this.defaultBUId = defaultBUId;
        this.businessUnits = businessUnits;
        this.statementType = statementType;
    }
}
