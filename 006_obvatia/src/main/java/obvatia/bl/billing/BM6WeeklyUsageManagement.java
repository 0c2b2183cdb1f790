/*
 * Holds the values of one grid row as written through its setters. It also defines the result
 * codes of the customer check that precedes the grid. `fillDefaultValues` turns the four text
 * fields from null into empty strings after the parent's defaults.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/** One product line of a customer on the billing method 6 weekly usage grid. */
public class BM6WeeklyUsageManagement extends PersistentObject {
    private long plpcId;
    private long customerId;
    private String code;
    private String description;
    private String szDescription;
    private String fnDescription;
    private Date startDate;
    private Date endDate;
    /**
     * The quantity and usage fields are plain ints, so a row that is never set holds 0, not
     * "unknown".
     */
    private int weeklyUsage;
    private int billingQty;
    private int deliverQty;
    private int circInventory;
    private double inventoryMaintPercent;
    private boolean variableDel;

    /** Results of checking a customer before its billing method 6 grid is shown. */
    public enum MsgValidationCustomerForBM6Grid {
        /**
         * Each constant carries a fixed number from 0 to 3. MSGNOERROR (0) is the result when the
         * check finds nothing wrong.
         */
        MSGNOERROR(0), MSGNOACTIVECUSTOMER(1), MSGNOACTIVEBM6PROD(2), MSGNOCUSTDELIVERYDAY(3);

        private final int msgType;

        MsgValidationCustomerForBM6Grid(int msgType) {
            this.msgType = msgType;
        }

        /**
         * Returns the number given to the constant, not its `ordinal()`; the two only happen to
         * agree in the current declaration order.
         */
        public int getMsgType() {
            return msgType;
        }
    }

    /**
     * The parent's defaults are applied first. Only the text fields are reset here, so dates stay
     * null, numbers 0 and `variableDel` false.
     */
    @Override
    public void fillDefaultValues() {
        super.fillDefaultValues();
        code = "";
        description = "";
        szDescription = "";
        fnDescription = "";
    }

    public void setPlpcId(long plpcId) {
        this.plpcId = plpcId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSzDescription(String szDescription) {
        this.szDescription = szDescription;
    }

    public void setFnDescription(String fnDescription) {
        this.fnDescription = fnDescription;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setWeeklyUsage(int weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
    }

    public void setBillingQty(int billingQty) {
        this.billingQty = billingQty;
    }

    public void setDeliverQty(int deliverQty) {
        this.deliverQty = deliverQty;
    }

    public void setCircInventory(int circInventory) {
        this.circInventory = circInventory;
    }

    public void setInventoryMaintPercent(double inventoryMaintPercent) {
        this.inventoryMaintPercent = inventoryMaintPercent;
    }

    public void setVariableDel(boolean variableDel) {
        this.variableDel = variableDel;
    }
}
