/*
 * Static helpers for the route check-in screens: they read the current route control and cached
 * tab counts from the conversation, build invoice-adjustment grid rows, resolve reason codes and
 * decide when a rebill adjustment is disabled. All shared screen state lives in the
 * ConversationBean under the RouteCheckInForm keys "previewObject", "currentObject", "tabsCounts"
 * and "startMyDayReviewed", not in fields of this bean. Most getters first call isPreviewTab to
 * choose which stored object to read. Tab counts are loaded from the billing manager by
 * refreshCounts and then adjusted locally through updateTabCount, so refreshCounts must run before
 * the count getters return anything but 0. Display text comes from the WebClientX_RouteCheckIn_Res
 * bundle.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.x.helper.InvoiceAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SessionScoped
@Named
public class RouteCheckInUtils implements Serializable{

    /**
     * Key in the reason-code map under which the general billing adjustment reason codes are
     * stored; getReasonCodeByRouteTransTypeId falls back to it when a type has no entry of its
     * own.
     */
    public static final long TRANSACTION_TYPE_ALL_REASON_CODES = 0L;
    public static final int MAX_LENGTH_FOR_ERROR_MESSAGE = 30;

    public static boolean isPreviewTab(ConversationBean conversationBean) {
        // True when the current view is the preview page, or when it is any view other than the
        // details overview and a preview object is stored in the conversation; on the overview
        // page itself the stored preview object is ignored.
        return WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW_PREVIEW.getXhtmlName().equals(FacesContext.getCurrentInstance().getViewRoot().getViewId())
                || (!WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW.getXhtmlName().equals(FacesContext.getCurrentInstance().getViewRoot().getViewId())
                && conversationBean.get(RouteCheckInForm.class, "previewObject") != null);
    }

    public static RouteControl getCurrentRouteControl(ConversationBean conversationBean) {
        // The preview object and the current object are kept under separate keys, so the choice
        // made by isPreviewTab decides which route control every other method sees.
        Object currentObject = isPreviewTab(conversationBean)
                ? conversationBean.get(RouteCheckInForm.class, "previewObject")
                : conversationBean.get(RouteCheckInForm.class, "currentObject");
        // Anything stored under the key that is not a RouteCheckinTableObject, including null,
        // yields null, which callers treat as having no route.
        return currentObject instanceof RouteCheckinTableObject
                ? ((RouteCheckinTableObject) currentObject).getRc() : null;
    }

    public static boolean isRouteSettled(ConversationBean conversationBean) {
        RouteControl currentRouteControl = getCurrentRouteControl(conversationBean);
        // Compares against settlement status code 3 only; any other status, or no current route,
        // counts as not settled.
        return (currentRouteControl != null && currentRouteControl.getSettlementstatus() == 3);
    }

    public static void refreshCounts(ConversationBean conversationBean) {
        RouteControl currentRouteControl = getCurrentRouteControl(conversationBean);
        // Clearing the cached counts when there is no route keeps counts from a previous route
        // from showing; every count getter then returns 0.
        if (currentRouteControl != null) {
            DTORouteCheckInCounts dtoRouteCheckInCounts = getCountsForTabsFromDB(currentRouteControl);
            conversationBean.set(RouteCheckInForm.class, "tabsCounts", dtoRouteCheckInCounts);
        } else {
            conversationBean.set(RouteCheckInForm.class, "tabsCounts", null);
        }
    }

    public static DTORouteCheckInCounts getCountsForTabsFromDB(RouteControl rc) {
        DTORouteCheckInCounts dto;
        try {
            // Counts are fetched for both the route control ID and its route code in one call.
            dto = Utils.getProxy().getBillingMgr().getTabsCountsForRouteCheckInScreen(rc.getID(), rc.getRoute().getRouteCode());
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
            // On any failure the error is passed to the shared exception handler and null is
            // returned, so refreshCounts stores null and the tabs show 0.
            dto = null;
        }
        return dto;
    }
    
    public static DTORouteCheckInCounts getCountsForTabs(ConversationBean conversationBean){
        Object counts = conversationBean.get(RouteCheckInForm.class, "tabsCounts");
        // A missing or wrongly typed entry reads as null, which every count getter turns into 0.
        return counts instanceof DTORouteCheckInCounts
                    ? (DTORouteCheckInCounts) counts : null;
    }

    public static int getCountForOrdersTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        // Counts are hidden in preview mode: the result is 0 whenever isPreviewTab is true, even
        // if counts are cached.
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfOrders() : 0;
    }

    public static int getCountForContractAdjustmentsTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfContractAdjustments() : 0;
    }

    public static int getCountForSoilCountsTab(ConversationBean conversationBean) {
        RouteControl rc = getCurrentRouteControl(conversationBean);
        // Without a current route or its extra info the soil count tab shows 0 before the cache is
        // even read.
        if (rc != null && rc.getRouteControlExtraInfo() != null) {
            DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
            // Once soil counts are marked as reviewed in the extra info the tab shows 0, as it
            // does in preview mode or when counts are absent.
            return !isPreviewTab(conversationBean) && !rc.getRouteControlExtraInfo().isSoilCountReview() && tabsCounts != null
                    ? tabsCounts.getNoOfSoilCounts() : 0;
        }
        return 0;
    }

    public static int getCountForOverviewTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfStops() : 0;
    }

    public static int getCountForWebOrdersTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfWebOrders() : 0;
    }

    public static int getCountForAccountsReceivable(ConversationBean conversationBean) {
        RouteControl rc = getCurrentRouteControl(conversationBean);
        if (rc != null && rc.getRouteControlExtraInfo() != null) {
            DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
            // Same pattern as the soil counts tab: a completed accounts receivable review forces
            // the count to 0.
            return !isPreviewTab(conversationBean) && !rc.getRouteControlExtraInfo().isAccountsReceivableReview()
                    && tabsCounts != null ? tabsCounts.getNoOfAccountsReceivables() : 0;
        }
        return 0;
    }

    public static int getCountForInvoiceAdjustmentsTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfInvoiceAdjustments() : 0;
    }

    public static int getCountForServiceTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfServices() : 0;
    }

    public static int getCountForContactsTab(ConversationBean conversationBean) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        return !isPreviewTab(conversationBean) && tabsCounts != null ? tabsCounts.getNoOfContacts() : 0;
    }
    
    public static void setStartMyDayReviewed(ConversationBean conversationBean, boolean startMyDayReviewed) {
        conversationBean.set(RouteCheckInForm.class, "startMyDayReviewed", startMyDayReviewed);
    }

    public static boolean isStartMyDayReviewed(ConversationBean conversationBean) {
        Object object = conversationBean.get(RouteCheckInForm.class, "startMyDayReviewed");
        // Absent or non-Boolean values read as false, so a new conversation starts as not
        // reviewed.
        return object instanceof Boolean ? (boolean) object : false;
    }

    /**
     * Overwrites one cached count by tab index and stores the DTO back, so the tab label changes
     * without a database round trip.
     */
    public static void updateTabCount(ConversationBean conversationBean, int no, int tabIndex) {
        DTORouteCheckInCounts tabsCounts = getCountsForTabs(conversationBean);
        if (tabsCounts == null) {
            // If counts were never loaded a fresh DTO is created, so only the field for this tab
            // is set explicitly.
            tabsCounts = new DTORouteCheckInCounts();
        }
        // Index 6 and any index not listed change no field, but the DTO, possibly newly created,
        // is still stored.
        switch (tabIndex) {
            case 1:
                tabsCounts.setNoOfStops(no);
                break;
            case 2:
                tabsCounts.setNoOfInvoiceAdjustments(no);
                break;
            case 3:
                tabsCounts.setNoOfOrders(no);
                break;
            case 4:
                tabsCounts.setNoOfContractAdjustments(no);
                break;
            case 5:
                tabsCounts.setNoOfSoilCounts(no);
                break;
            case 7:
                tabsCounts.setNoOfContacts(no);
                break;
            case 8:
                tabsCounts.setNoOfWebOrders(no);
                break;
            case 9:
                tabsCounts.setNoOfAccountsReceivables(no);
                break;
            case 10:
                tabsCounts.setNoOfServices(no);
                break;
        }
        conversationBean.set(RouteCheckInForm.class, "tabsCounts", tabsCounts);
    }

    //reason Codes
    public static Map<Long, List<ReasonCode>> getReasonCodesByTransTypeMap (List<RouteTransaction> data,boolean hasUNFCustom) throws ServerArchipelException {

        Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodesMap = new HashMap<>();

        // distinct removes repeated type IDs so each one is requested once; with empty data the
        // list ends up holding only the two fixed IDs added below.
        List<Long> transactionTypeId = data.stream()
                .map(rt -> {Long typeId = rt.getRouteTransactionType().getID();
                    return mapReasonCodeByRouteTransTypeId(typeId,hasUNFCustom);
                } )
                .distinct()
                .map(Number::longValue)
                .collect(Collectors.toList());

        // Types 701 and 702 are always requested, whether or not they occur in the data.
        transactionTypeId.add(701L);
        transactionTypeId.add(702L);

        routeTransTypeIdReasonCodesMap = Utils.getProxy().getBillingMgr().getReasonCodesForSpecificRouteTransactionTypes(transactionTypeId);

        // Only without UNFCUSTOM is key 0 filled with the general billing adjustment codes, so
        // with the module the fallback in getReasonCodeByRouteTransTypeId finds nothing there.
        if (!hasUNFCustom) {
            routeTransTypeIdReasonCodesMap.put(0L, Utils.getProxy().getBillingMgr().getBillingAdjustmentReasonCodes());
        }
        return routeTransTypeIdReasonCodesMap;
    }

    /**
     * Returns the type ID whose reason codes a given transaction type uses. Example with
     * hasUNFCustom true: 705 returns 806, 706 returns 313, 701 returns 701; with hasUNFCustom
     * false every ID is returned as given.
     */
    private static long mapReasonCodeByRouteTransTypeId(Long typeId, boolean hasUNFCustom) {
        if (!hasUNFCustom){
            return typeId; // without the UNFCUSTOM module keep the initial type
        }

        // with the UNFCUSTOM module some transaction types use the reason codes of another type
        if (typeId == 705L) {
            return 806L;
        }
        else if (typeId == 706L) {
            return 313L;
        }

        return typeId;
    }

    /**
     * Looks up the reason codes for a transaction type using the same remapping as when the map
     * was built, so the keys match. Example with UNFCUSTOM: type 705 reads key 806; if that entry
     * is missing, or the type ID is 0 or negative, key 0 is read instead. The result is never
     * null: an empty list comes back when both lookups fail.
     */
    public static List<ReasonCode> getReasonCodeByRouteTransTypeId(Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodeMap, long transTypeId) {
        List<ReasonCode> reasonCodeList = null;

        // The module check is made again here rather than passed in, so it must agree with the
        // flag used when the map was built.
        boolean hasUNFCustom = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
        if (transTypeId > 0) {
            long mappedTransTypeId = mapReasonCodeByRouteTransTypeId(transTypeId,hasUNFCustom);
            reasonCodeList = routeTransTypeIdReasonCodeMap.get(mappedTransTypeId);
        }
        if (reasonCodeList == null) {
            reasonCodeList = routeTransTypeIdReasonCodeMap.get(TRANSACTION_TYPE_ALL_REASON_CODES);
        }

        return reasonCodeList != null ? reasonCodeList : new ArrayList<ReasonCode>();
    }

    /**
     * Builds one grid row for an invoice adjustment transaction, filling display text, quantities
     * and amounts. nbValue9RtMap is keyed by numberValue9; when it holds a different transaction
     * for this one's key, this row is an adjustment on top of that original, and the original's
     * values are added in.
     */
    public static InvoiceAdjustmentsTableObject createInvoiceAdjustmentTableObject(RouteTransaction rt,Map<Long, RouteTransaction> nbValue9RtMap) {
        InvoiceAdjustmentsTableObject obj = new InvoiceAdjustmentsTableObject(rt);
        // Description lookups go through the user session's language here but through the
        // "currentLanguage" HTTP session attribute for size and finishing method below.
        if (rt.getRouteTransactionType().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            obj.setTransactionTypeDesc(rt.getRouteTransactionType()
                    .getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription());
        }
        if (rt.getInvoiceLine() instanceof InvoiceLineProduct) {
            // The wearer name comes from the wearer employment when there is one, otherwise from
            // the sales wearer name stored on the product line.
            if (((InvoiceLineProduct) rt.getInvoiceLine()).getWearerEmployment() != null) {
                obj.setWearerName(((InvoiceLineProduct) rt.getInvoiceLine()).getWearerEmployment().getWearer().getFullName());
            } else {
                obj.setWearerName(((InvoiceLineProduct) rt.getInvoiceLine()).getSalesWearerName());
            }
        }
        if (rt.getStop().getDeliveryPoint() != null) {
            obj.setDeliveryPointCode(rt.getStop().getDeliveryPoint().getCode());
            obj.setDeliveryPointDesc(rt.getStop().getDeliveryPoint().getDescription());
        }
        if (rt.getInvoiceLine() instanceof InvoiceLineProduct && ((InvoiceLineProduct) rt.getInvoiceLine()).getSizeDefinition() != null) {
            obj.setSizeCode(((InvoiceLineProduct) rt.getInvoiceLine()).getSizeDefinition().getCode());
        }

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct && ((InvoiceLineProduct) rt.getInvoiceLine()).getSizeDefinition() != null) {
            obj.setSizeDesc(String.valueOf(((InvoiceLineProduct) rt.getInvoiceLine()).getSizeDefinition()
                    .getDescription((Language) Utils.getHttpSessionAttr("currentLanguage"))));
        }

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct && ((InvoiceLineProduct) rt.getInvoiceLine()).getFinishingMethod() != null) {
            obj.setFinMethCode(((InvoiceLineProduct) rt.getInvoiceLine()).getFinishingMethod().getCode());
        }

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct && ((InvoiceLineProduct) rt.getInvoiceLine()).getFinishingMethod() != null) {
            obj.setFinMethDesc(String.valueOf(((InvoiceLineProduct) rt.getInvoiceLine()).getFinishingMethod()
                    .getDescription((Language) Utils.getHttpSessionAttr("currentLanguage"))));
        }

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct && ((InvoiceLineProduct) rt.getInvoiceLine()).getWearerEmployment() != null) {
            obj.setWearerNumber(String.valueOf(((InvoiceLineProduct) rt.getInvoiceLine()).getWearerEmployment().getWearer().getWearerNumber()));
        }
        if (rt.getInvoiceLine().getInvoiceLineType().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            obj.setInvoiceLineTypeDesc(rt.getInvoiceLine().getInvoiceLineType()
                    .getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription());
        }
        
        // An invoice line ID of -1 marks a transaction with no existing invoice line; its billed
        // amount and quantities then count as 0 in the new totals.
        boolean noInvoiceLine = rt.getInvoiceLine().getID() == -1;
        
        RouteTransaction origRt = nbValue9RtMap != null ? nbValue9RtMap.get(rt.getNumberValue9()) : null;
        // The original is only "on top" when it is a different transaction; a transaction that
        // maps to itself is not counted twice.
        boolean isOnTopAdj = origRt != null && origRt.getID() != rt.getID();
        double prebilledQty =0;
        double newBilledQty = 0;
        
        // Prebilled amount and prebilled quantity are only filled for extended lines; otherwise
        // the prebilled quantity stays 0 and the prebilled amount is not set.
        if (rt.getInvoiceLine() != null && rt.getInvoiceLine().isExtend()) {
            // If the original adjustment had no invoice line, its stored amount stands for what
            // was prebilled; otherwise the line's own amount is used.
            obj.setPrebilledAmount(isOnTopAdj
                    && origRt.getInvoiceLine().getID() == -1
                    ? origRt.getDoubleValue1() : rt.getInvoiceLine().getAmount());
            // New amount = line amount (0 without a line) + this adjustment + the original
            // adjustment when on top. Example: line amount 100, doubleValue1 -20, original
            // doubleValue1 -10 gives 70.
            obj.
                    setAdjustedAmt((noInvoiceLine ? 0 : rt.getInvoiceLine().getAmount())
                                    + rt.getDoubleValue1()
                                    + (isOnTopAdj ? origRt.getDoubleValue1() : 0)
                            );
                    
            prebilledQty = isOnTopAdj
                    && origRt.getInvoiceLine().getID() == -1
                    ? origRt.getNumberValue1() : rt.getInvoiceLine().getBilledQty();
            // New billed quantity follows the amount rule using numberValue1. Example: billed 10,
            // numberValue1 -2, original numberValue1 -1 gives 7.
            newBilledQty = (noInvoiceLine ? 0 : rt.getInvoiceLine().getBilledQty())
                    + rt.getNumberValue1()
                    + (isOnTopAdj ? origRt.getNumberValue1() : 0);
        } else {
            obj.setAdjustedAmt(
                    (noInvoiceLine ? 0 : rt.getInvoiceLine().getAmount())
                            + rt.getDoubleValue1()
                            + (isOnTopAdj ? origRt.getDoubleValue1() : 0));
            // For non-extended lines the new billed quantity ignores the line's billed quantity
            // and uses only the adjustment values.
            newBilledQty = rt.getNumberValue1()
                    + (isOnTopAdj ? (double) origRt.getNumberValue1() : 0.0);
        }
        
        obj.setPrebilledBilledQty(prebilledQty);
        obj.setNewBilledQty(newBilledQty); 

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct) {
            // Prebilled delivered quantity uses the original's numberValue2 when the original had
            // no invoice line, otherwise the product line's delivered quantity.
            double prebilledDeliveredQty = isOnTopAdj
                    && origRt.getInvoiceLine().getID() == -1
                    ? origRt.getNumberValue2() : ((InvoiceLineProduct) rt.getInvoiceLine()).getDeliveredQty();
            obj.setPrebilledDeliveredQty(prebilledDeliveredQty);
        }
        
        double deliveredQty = 0;
        if (rt.getInvoiceLine() instanceof InvoiceLineProduct) {
            deliveredQty = ((InvoiceLineProduct) rt.getInvoiceLine()).getDeliveredQty();
        }

        // New delivered quantity = delivered on the line (0 without a line or for non-product
        // lines) + numberValue2 + the original's numberValue2 when on top.
        obj.setNewDeliveredQty((noInvoiceLine ? 0 : deliveredQty) + rt.getNumberValue2() 
                + (isOnTopAdj ? origRt.getNumberValue2() : 0));

        // A percentage is only shown for various-type lines with invoice line type 16 or 18.
        if (rt.getInvoiceLine() instanceof InvoiceLineVarious && (rt.getInvoiceLine().getInvoiceLineType().getID() == 16
                || rt.getInvoiceLine().getInvoiceLineType().getID() == 18)) {
            obj.setPercentage(String.valueOf(((InvoiceLineVarious) rt.getInvoiceLine()).getPercentage()));
        }
        
        obj.setBillingMethod(getBillingMethod(rt));
        obj.setAdjustmentSource(getStringAdjustmentSource(rt.getMobileDevice()));
        // Blank flags are set after all quantities are filled because they compare prebilled and
        // new values.
        setBlanksOnGridInvAdj(rt,obj,origRt);
        obj.setProcessStatusDesc(getProcessStatus(rt));
        
        return obj;
    }
    
    /**
     * Records per column whether the grid should leave the cell blank rather than show a number;
     * the row's quantities must already be set.
     */
    private static void setBlanksOnGridInvAdj (RouteTransaction rt, InvoiceAdjustmentsTableObject obj, RouteTransaction origRt) {
        //prebilled & new billed qty blank if no original invLine or invLine not extended
        obj.getGridInvAdjCellBlankMap().put("colPrebilledBilledQty", rt.getInvoiceLine().getID() < 1 || !rt.getInvoiceLine().isExtend());
        // New billed quantity is blanked only when the line ID is above 1 and the value did not
        // change from the prebilled quantity.
        obj.getGridInvAdjCellBlankMap().put("colNewBilledQty", rt.getInvoiceLine().getID() > 1 && obj.getPrebilledBilledQty() == obj.getNewBilledQty());
        //amount blank if no original invLine or invLine not extended
        obj.getGridInvAdjCellBlankMap().put("colPrebilledAmount", rt.getInvoiceLine().getID() < 1 || !rt.getInvoiceLine().isExtend());
        
        //prebilled delivered qty if NOT Product invoice line, Or has no original product invoice line
        obj.getGridInvAdjCellBlankMap().put("colPrebilledDeliveredQty", !(rt.getInvoiceLine() instanceof InvoiceLineProduct) || rt.getInvoiceLine().getID() < 1);
        // New delivered quantity is blanked whenever it equals the prebilled delivered quantity,
        // including when both are 0.
        obj.getGridInvAdjCellBlankMap().put("colNewDeliveredQty", obj.getPrebilledDeliveredQty() == obj.getNewDeliveredQty());
    }

    public static String formatStringInScreen(String text) {
        // Returns "" for empty input, otherwise the text unchanged.
        return ABSStringUtils.isEmpty(text) ? "" : text;
    }

    public static String formatLongInScreen(long nb) {
        // Zero is shown as an empty cell rather than "0".
        return nb == 0 ? "" : String.valueOf(nb);
    }


    /**
     * Returns "" when the line has a negative ID, null for non-product lines or billing methods
     * outside 1 to 6, and otherwise the translated label for that method number.
     */
    public static String getBillingMethod(RouteTransaction rt) {
        if (rt.getInvoiceLine().getID() < 0) return "";

        if (rt.getInvoiceLine() instanceof InvoiceLineProduct ilp) {
            return switch (ilp.getBillingMethod()) {
                case 1 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod1");
                case 2 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod2");
                case 3 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod3");
                case 4 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod4");
                case 5 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod5");
                case 6 ->
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.billingMethod6");
                default -> null;
            };
        }
        return null;
    }

    /**
     * Picks the translated source label: a DTO with a mobile device ID above 0 gets the "ra"
     * label, one with only a route transaction ID above 0 gets the "WebXrci" label, and a DTO with
     * neither returns null. A MobileDevice gets the "ra" label; any other value, including null,
     * gets the "WebXrci" label.
     */
    public static String getStringAdjustmentSource(Object sourceAdjustmentSourceObj) {

        if (sourceAdjustmentSourceObj instanceof DTOInvoiceLineForInvoiceAdj dtoInvoiceLine) {

            if (dtoInvoiceLine.getMobileDeviceId() > 0) {
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.adjustment_source_ra");
            } else if (dtoInvoiceLine.getRouteTransactionId() > 0) {

                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.adjustment_source_WebXrci");

            }
        } else if (sourceAdjustmentSourceObj instanceof MobileDevice) {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.adjustment_source_ra");


        } else {
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.adjustment_source_WebXrci");
        }
        return null;
    }
    
    public static boolean isInvoiceLineTypeRebillAdjustment (RouteTransaction currentRouteTransaction) {
        if (currentRouteTransaction == null || currentRouteTransaction.getInvoiceHeader() == null || currentRouteTransaction.getInvoiceLine() == null)
            return false; //return false if null
        
        // Passes when the invoice type is anything but 4, or when the billed quantity in
        // numberValue1 is negative.
        boolean businessRuleRebill = (currentRouteTransaction.getInvoiceHeader().getInvoiceType() != 4)
                || currentRouteTransaction.getNumberValue1()<0; //or if quantity billed is negative
        
        // Both the line type's rebill adjustment flag and the invoice rule above must hold.
        return currentRouteTransaction.getInvoiceLine().getInvoiceLineType().isRebillAdjustment() && businessRuleRebill;
    }

    /**
     * Rebill is enabled only for a transaction of type 701 that passes every check: when
     * numberValue10 is 707 it needs an invoice header of type other than 1 or 2; it needs an
     * invoice line with a type whose ID is not 9, 17 or 18; and its route control, if present,
     * must not have settlement status 2 or 3 nor an invoice adjustment review flagged in its extra
     * info. Any null along these paths disables it.
     */
    public static boolean isRebillDisabled(RouteTransaction currentRouteTransaction) {

        //********* disable Rebill Adjustment ***************//

        return currentRouteTransaction == null
                || currentRouteTransaction.getRouteTransactionType() == null
                || (currentRouteTransaction.getRouteTransactionType().getID() != 701)
                || (currentRouteTransaction.getNumberValue10() == 707
                && (currentRouteTransaction.getInvoiceHeader() == null
                || isInvoiceTypeGeneratedOrManual(currentRouteTransaction)))  // has invoice type generated or manual
                || (currentRouteTransaction.getInvoiceLine() == null
                || currentRouteTransaction.getInvoiceLine().getInvoiceLineType() == null
                || currentRouteTransaction.getInvoiceLine().getInvoiceLineType().getID() == 9
                || currentRouteTransaction.getInvoiceLine().getInvoiceLineType().getID() == 17L
                || currentRouteTransaction.getInvoiceLine().getInvoiceLineType().getID() == 18L
                || (currentRouteTransaction.getRouteControl() != null// check settlement status
                && (currentRouteTransaction.getRouteControl().getSettlementstatus() == 3
                || currentRouteTransaction.getRouteControl().getSettlementstatus() == 2
                || (currentRouteTransaction.getRouteControl().getRouteControlExtraInfo() != null
                && currentRouteTransaction.getRouteControl().getRouteControlExtraInfo().isInvoiceAdjustmentReview()))));
    }

    /**
     * Treats invoice types 1 and 2 as the generated or manual types; the caller checks the header
     * for null first.
     */
    private static boolean isInvoiceTypeGeneratedOrManual(RouteTransaction currentRouteTransaction) {
        return currentRouteTransaction.getInvoiceHeader().getInvoiceType() == 1
                || currentRouteTransaction.getInvoiceHeader().getInvoiceType() == 2;
    }
    
    public static RouteControlAD getRouteControlADDTO (RouteControl routeControl) throws ServerArchipelException {
        // Reads the stored start-my-day data for the route control; a missing record is replaced
        // by an empty one carrying the route control ID so callers always get an object.
        RouteControlAD dto = Utils.getProxy().getDeliveryMgr().getStartMyDayInfo(routeControl.getID());

        if (dto == null) {
            dto = new RouteControlAD(routeControl.getID());
        }
        return dto;
    }
    
    /**
     * Asks the billing manager whether settlement has not started for the route control. When it
     * has started, an error is attached to the given component and validation is marked failed so
     * the page action stops. On a server exception the error is handled and false is returned
     * without that message.
     */
    public static boolean isSettlementNotStarted (long routeControlID ,String componentID) {
        boolean settlementNotStarted=false;
        try {
            settlementNotStarted = Utils.getProxy().getBillingMgr().isSettlementNotStarted(routeControlID);
            if (!settlementNotStarted){
                Utils.addErrorMessage("WebClientX_RouteCheckIn_Res","routeCheckIn.Route.PendingActions.RefreshRoute",componentID);
                FacesContext.getCurrentInstance().validationFailed();
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
        return settlementNotStarted;
    }

    public static String getProcessStatus(RouteTransaction rt) {
        // Codes 0 to 4 and 6 are translated; code 5 and any other value is shown as its plain
        // number.
        return switch (rt.getProcessStatus()) {
            case 0 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.New");
            case 1 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.InProgress");
            case 2 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.Processed");
            case 3 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.Error");
            case 4 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.Rejected");
            case 6 -> UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.processstatus.Closed");
            default -> "" + rt.getProcessStatus();
        };
    }
    
    /**
     * Returns the first maxNumberOfCharacters characters of longer text, for example "abcdef" with
     * 3 gives "abc"; null, empty and short text come back unchanged.
     */
    public static String getTruncatedText(String text, int maxNumberOfCharacters) {
        if (text !=null &&!text.isEmpty() &&text.length() > maxNumberOfCharacters){
            return text.substring(0, maxNumberOfCharacters);
        }
        return text;
    }

}
