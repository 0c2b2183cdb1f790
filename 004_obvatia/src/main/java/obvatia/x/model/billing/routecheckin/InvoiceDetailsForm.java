/*
 * Backs a table of the lines of one invoice being adjusted, built on GenericTableForm. On creation
 * it takes the invoice header that the invoice list form left in the shared conversation bean
 * under "currentObject". It also names the export file and reads the invoice date assignment
 * setting. The remaining methods format each line for display: row colours, approval and reason
 * text collapsed through getUniqueValueOrMultiple, numbers through RouteCheckInUtils, and amounts
 * with two decimals.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.InvoiceHeaderUtil;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.util.ABSStringUtils;
import obvatia.x.controller.billing.routecheckin.RouteCheckInUtils;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.text.DecimalFormat;

@Named
@ViewScoped
public class InvoiceDetailsForm extends GenericTableForm<DTOInvoiceLineForInvoiceAdj>{

    public static final String ADJUSTMENT_SOURCE_RA = "Route Assistant";
    public static final String ADJUSTMENT_SOURCE_RCI = "Route Check In";

    private DTOInvoiceHeaderForInvoiceAdj invoiceHeader;
    private boolean showAdjustedLinesOnly;
    private boolean showTaxLines;
    /**
     * Holds the value of the INVOICEDATEASSIGNMENT system setting; a value of 1 means the original
     * invoice date is displayed.
     */
    private int ssINVOICEDATEASSIGN;

    @PostConstruct
    public void postConstruct() {
        initForm();
    }

    /**
     * If anything other than an invoice header is stored under the key, invoiceHeader is left
     * null. getInvoiceTypeDescription and getAdjustedAmount dereference the header, so they need
     * one to have been found here or set through setInvoiceHeader.
     */
    public void initForm() {
        // the invoice opened from the invoice list of the invoice adjustments tab
        Object invoice = conversationBean.get(InvoiceListAdjustmentsForm.class, "currentObject");
        invoiceHeader = invoice instanceof DTOInvoiceHeaderForInvoiceAdj ? (DTOInvoiceHeaderForInvoiceAdj) invoice : null;
        setExportFileName("RouteCheckInInvoiceDetails");
        setExportFileTitle("InvoiceDetails");
        initSystemSettings();
    }

    private void initSystemSettings() {
        ssINVOICEDATEASSIGN = Utils.getProxy().getIntegerSettingValue("INVOICEDATEASSIGNMENT");
    }

    public boolean isOriginalInvoiceDateDisplayed() {
        return ssINVOICEDATEASSIGN == 1;
    }

    public String getInvoiceTypeDescription() {
        return InvoiceHeaderUtil.getInvoiceTypeDescription(invoiceHeader.getInvoiceType());
    }

    public double getAdjustedAmount() {
        return (invoiceHeader.getPrebillAmount() - 0.0);
    }

    /**
     * Lines get no colour when the AUSCUSTOM module is present. Otherwise, a line whose route
     * transaction is not linked to an existing invoice line is sky blue, a linked line with a
     * positive route transaction id is blond, and null or other lines get no class.
     */
    @Override
    public String calculateRowClass(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        if(Utils.getProxy().hasModule(ABSModules.AUSCUSTOM)){
            return "";
        }
        if (invoiceLine != null && !invoiceLine.isRouteTransactionLinkedToExistingInvoiceLine()) {
            return "artyClickSkyBlueColor";
        } else if (invoiceLine != null && invoiceLine.getRouteTransactionId() > 0) {
            return "blondColor";
        } else {
            return "";
        }
    }

    @Override
    public String getTableFormTitle() {
        return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.grid.title");
    }

    @Override
    public IWebDialog getLicenseDialogCode() {
        return WebXDialog.ROUTE_CHECK_IN;
    }

    public DTOInvoiceHeaderForInvoiceAdj getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(DTOInvoiceHeaderForInvoiceAdj invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public boolean isShowAdjustedLinesOnly() {
        return showAdjustedLinesOnly;
    }

    public void setShowAdjustedLinesOnly(boolean showAdjustedLinesOnly) {
        this.showAdjustedLinesOnly = showAdjustedLinesOnly;
    }

    public boolean isShowTaxLines() {
        return showTaxLines;
    }

    public void setShowTaxLines(boolean showTaxLines) {
        this.showTaxLines = showTaxLines;
    }

    public String getWearerNumber(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        return RouteCheckInUtils.formatLongInScreen(invoiceLine.getWearerNumber());
    }

    public String getSystemUser(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        return Utils.getProxy().getSysUserName(invoiceLine.getSystemUserID());
    }

    public String getLineNumber(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        return RouteCheckInUtils.formatLongInScreen(invoiceLine.getLineNumber());
    }

    /**
     * Prefers the new line's status over the line's own, collapses it through
     * getUniqueValueOrMultiple, then maps 0, 1 and 2 to labels. For example, "1,1" becomes "1" and
     * the approved label. "0,2" becomes "multiple", fails to parse and is returned as is, and so
     * is any other number such as 5.
     */
    public String getApprovalStatusDescForScreen(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        String approvalStatus = getUniqueValueOrMultiple(invoiceLine.getApprovalStatusNewLine() != null ?
                invoiceLine.getApprovalStatusNewLine() :
                invoiceLine.getApprovalStatus());

        try {
            // 0 = pending, 1 = approved, 2 = rejected
            switch (Integer.parseInt(approvalStatus)) {
                case 1:
                    return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceDetails.column.ApprovalStatusApproved");
                case 0:
                    return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceDetails.column.ApprovalStatusPending");
                case 2:
                    return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceDetails.column.ApprovalStatusRejected");
            }
        } catch (NumberFormatException e) {
            // not a numeric status, shown as is
        }
        return approvalStatus;
    }

    /**
     * Line types 17 and 18 skip the reason lookup, so for them the method returns an empty string.
     */
    public String getReasonCodeForScreen(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        String reasonCode;
        long invoiceLineTypeId = invoiceLine.getInvoiceLineTypeId();
        // line types 18 and 17 carry no reason code
        if (invoiceLineTypeId == 18L
                || invoiceLineTypeId == 17L){
            reasonCode = null;
        } else {
            reasonCode = invoiceLine.getRtReasonCodeDescr();
        }
        return getUniqueValueOrMultiple(reasonCode);
    }

    /**
     * Empty input gives "". Only a value with exactly two comma-separated parts that differ
     * becomes "multiple": "A,B" gives "multiple", "A,A" gives "A", and "A,B,C" gives its first
     * part, "A".
     */
    public String getUniqueValueOrMultiple(String value) {
        if (ABSStringUtils.isEmpty(value)) {
            return "";
        }
        String[] split = value.split(",");
        return split.length == 2 && !split[0].equals(split[1]) ? "multiple" : split[0];
    }

    /**
     * Adding is blocked for a missing line and for a line already tied to a route transaction with
     * a positive id.
     */
    public boolean isBtnAddDisabled(DTOInvoiceLineForInvoiceAdj invoiceLine){
        return invoiceLine == null || invoiceLine.getRouteTransactionId() > 0;
    }

    public String formatLongInScreen(long value) {
        return RouteCheckInUtils.formatLongInScreen(value );
    }

    public String getAdjustmentSource(DTOInvoiceLineForInvoiceAdj invoiceLine) {
        return RouteCheckInUtils.getStringAdjustmentSource(invoiceLine);
    }

    /**
     * Zero shows as blank; other values get grouping and two decimals, so 1234.5 becomes 1,234.50
     * with English locale symbols.
     */
    public String getValueToDisplay(double value){
        DecimalFormat df = new DecimalFormat( "#,##0.00" );

        return value == 0 ? "" : df.format(value);

    }
}
