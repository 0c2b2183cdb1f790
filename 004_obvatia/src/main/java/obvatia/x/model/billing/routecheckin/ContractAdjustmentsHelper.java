/*
 * Turns the coded fields of a RouteTransaction into display text and flags for a contract
 * adjustments grid, and keeps no state of its own beyond constants. The billing screen id in
 * number value 2 picks a billing method label and decides whether billing frequencies are shown at
 * all. Number values 3 and 4 hold the original and new billing frequency, and number value 9 holds
 * the delivery frequency. Approval status 1 and 2 and process status 2 and 3 drive the status text
 * and the approved, rejected and disabled checks, which isFieldDisabled combines.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.billing.RouteTransaction;
import obvatia.x.util.UtilResources;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;

@Named
@ViewScoped
public class ContractAdjustmentsHelper implements Serializable {

    /**
     * Billing screen ids read from number value 2. Several ids share one billing method label, so
     * the values are not in method order: for example, 10 belongs with method 1 and 12 is shown as
     * method 6.
     */
    private static final int BM_1_FIXED = 1;
    private static final int BM_1_MOUNTED = 2;
    private static final int BM_1_GARMENTS = 3;
    private static final int BM_1_GARMENTS_WITH_NO_FREQ = 10;
    private static final int BM_2_RENT_BASED_ON_MINIMUM = 4;
    private static final int BM_3_RENT_ONLY = 5;
    private static final int BM_3_RENT_AND_WASH = 6;
    private static final int BM_3_WASHING_ONLY = 7;
    private static final int BM_4_SALES = 8;
    private static final int BM_4_WASHING_ONLY = 9;
    private static final int BM_11_SERVICE = 11;
    private static final int BM_12_RENT_BASED_ON_USAGE_BM6 = 12;

    /**
     * Delivery frequency codes in number value 9: -1 means a single delivery and a positive n
     * means every n weeks, while 0 and values below -1 get no label.
     */
    public static final int DELIVERY_FREQUENCY_ONCE = -1;
    public static final int DELIVERY_FREQUENCY_WEEKLY = 1;
    public static final int DELIVERY_FREQUENCY_2_WEEKLY = 2;
    public static final int DELIVERY_FREQUENCY_3_WEEKLY = 3;
    public static final int DELIVERY_FREQUENCY_4_WEEKLY = 4;

    /**
     * Tests the id against each group in turn and returns the first matching resource label. For
     * example, id 6 matches the rent and wash id and yields the billingMthod3 text, while an id of
     * 0 or 13 falls through to the general not implemented label.
     */
    public static String getBillingMethod(RouteTransaction rt) {
        long billingScreenID = rt.getNumberValue2();
        if (billingScreenID == BM_1_FIXED || billingScreenID == BM_1_MOUNTED ||
                billingScreenID == BM_1_GARMENTS || billingScreenID == BM_1_GARMENTS_WITH_NO_FREQ) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod1");
        } else if (billingScreenID == BM_2_RENT_BASED_ON_MINIMUM) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod2");
        } else if (billingScreenID == BM_3_RENT_ONLY || billingScreenID == BM_3_RENT_AND_WASH || billingScreenID == BM_3_WASHING_ONLY) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod3");
        } else if (billingScreenID == BM_4_SALES || billingScreenID == BM_4_WASHING_ONLY) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod4");
        } else if (billingScreenID == BM_11_SERVICE) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod11");
        } else if (billingScreenID == BM_12_RENT_BASED_ON_USAGE_BM6) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.billingMthod6");
        } else {
            return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
        }
    }

    /**
     * Walks wearer inventory, employment and distribution point, and returns null as soon as a
     * link is missing instead of throwing.
     */
    public static String getConsumptionPointDesc(RouteTransaction rt) {
        return rt.getWearerInventory() !=null &&
                rt.getWearerInventory().getWearerEmployment() != null &&
                rt.getWearerInventory().getWearerEmployment().getDistributionPoint() != null ?
                rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getDescription() :
                null;
    }

    /**
     * Does the same null-checked walk as getConsumptionPointDesc, one level deeper, down to the
     * distribution point's department.
     */
    public static String getDepartmentDesc(RouteTransaction rt) {
        return rt.getWearerInventory() != null
                && rt.getWearerInventory().getWearerEmployment() != null
                && rt.getWearerInventory().getWearerEmployment().getDistributionPoint() != null
                && rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getDepartment() != null
                ? rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getDepartment().getDescription()
                : null;
    }

    public boolean isRouteProcessed(RouteTransaction rt) {
        // process status 2 and 3 count as processed
        return rt != null &&
                (rt.getProcessStatus() == 2 ||
                        rt.getProcessStatus() == 3);
    }

    /**
     * Both flags of the transaction type must be true; this expects a non-null transaction with a
     * non-null transaction type.
     */
    public boolean isRouteTransTypeApproveManually(RouteTransaction rt) {
        return rt.getRouteTransactionType().isAllowManualApproval_YN() &&
                rt.getRouteTransactionType().isApproveManually_YN();
    }

    /**
     * Applies only to billing screen id 1 with a positive new frequency from number value 4, cast
     * to int. A frequency of 1 drops the number, so 1 gives a space plus the weekly text and 3
     * gives "3 " plus the weekly text; any other id, or a frequency of 0 or less, gives null.
     */
    public static String getNewBillingFrequency(RouteTransaction rt) {
        long billingScreenID = rt.getNumberValue2();
        int frequency = (int) rt.getNumberValue4();
        if (billingScreenID == BM_1_FIXED && frequency > 0) {
            return (frequency != 1 ? String.valueOf(frequency) : "") + " " +
                    UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.deliveryFrequency.weekly");
        } else {
            return null;
        }
    }

    /**
     * Mirrors getNewBillingFrequency, but reads the original frequency from number value 3 instead
     * of 4.
     */
    public static String getOriginalBillingFrequency(RouteTransaction rt) {
        long billingScreenID = rt.getNumberValue2();
        int frequency = (int) rt.getNumberValue3();
        if (billingScreenID == BM_1_FIXED && frequency > 0) {
            return (frequency != 1 ? String.valueOf(frequency) : "") + " " +
                    UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.deliveryFrequency.weekly");
        } else {
            return null;
        }
    }

    /**
     * Returns null when the price list product link or its product is missing.
     */
    public static String getProductCode(RouteTransaction rt) {
        return rt.getPlpc() != null && rt.getPlpc().getProduct() != null ? rt.getPlpc().getProduct().getCode() : null;
    }

    /**
     * After the int cast, -1 gives the once text, 1 the weekly text, and any other positive n the
     * number plus the weekly text (2 gives "2 " plus it). A value of 0 or anything below -1
     * returns null before the switch.
     */
    public String getDeliveryFrequency(RouteTransaction rt) {
        int frequency = (int) rt.getNumberValue9();
        if (frequency < DELIVERY_FREQUENCY_ONCE || frequency == 0) {
            return null;
        }
        switch (frequency) {
            case DELIVERY_FREQUENCY_ONCE:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.deliveryFrequency.once");
            case DELIVERY_FREQUENCY_WEEKLY:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.deliveryFrequency.weekly");
            default:
                return frequency + " " + UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.grid.deliveryFrequency.weekly");
        }
    }

    /**
     * Any status other than 1 or 2 yields null.
     */
    public String getApprovalStatus(RouteTransaction rt) {
        // 1 = approved, 2 = rejected
        switch (rt.getApprovalStatus()) {
            case 1:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustmentsDetails.lblApproved");
            case 2:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustmentsDetails.lblRejected");
            default:
                return null;
        }
    }

    /**
     * A null transaction counts as not approved.
     */
    public boolean isTransactionApproved(RouteTransaction rt) {
        return rt != null && rt.getApprovalStatus() == 1;
    }

    /**
     * A null transaction counts as not rejected.
     */
    public boolean isTransactionRejected(RouteTransaction rt) {
        return rt != null && rt.getApprovalStatus() == 2;
    }

    /**
     * Editing is locked once the route is processed, or when the transaction type does not both
     * allow and require manual approval. A processed route short-circuits, so the type is not read
     * in that case.
     */
    public boolean isFieldDisabled(RouteTransaction routeTransaction) {
        return isRouteProcessed(routeTransaction) || !isRouteTransTypeApproveManually(routeTransaction);
    }
}
