package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance. The record counters and reporting weeks
 * below are per-run state, so sharing one instance would mix counts between exports.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    // stats
    private long numberOfRecordsPerPlant = 0;
    private long numberOfRecordsPerPayBy = 0;
    private long numberOfInvoicesPerPayBy = 0;
    private long numberOfRecordsPerInvoice = 0;

    /**
     * The first numeric field of every record type, written ahead of the envelope number.
     */
    private int plantSeqNr = 0;

    // reporting weeks
    private int year1 = 0;
    private int year2 = 0;
    private int year3 = 0;
    private int year4 = 0;
    private int year5 = 0;
    private int year6 = 0;

    private int week1 = 0;
    private int week2 = 0;
    private int week3 = 0;
    private int week4 = 0;
    private int week5 = 0;
    private int week6 = 0;

    /**
     * Builds one pipe-separated IL record ending in CRLF. The field order is fixed: plant,
     * envelope, invoice, part, business unit, delivery customer, line type, line seq, code,
     * description, frequency, six week quantities, qty, amount, price, discount, line amount,
     * adjustment, min week, max week, qty per week.
     */
    private String getInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr,
                                        int invoicePart, int businessUnitSeqNr, int delToCustSeqNr,
                                        int invoiceLineSeqNr, DeliveryScheme deliveryScheme) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IL|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(il.getInvoiceLineType().getType()) + "|";
        sbuff = sbuff + formatNumber(invoiceLineSeqNr) + "|";
        String hlp = "";
        // Only product lines carry a code, and type 10 product lines leave it blank as well.
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
        }
        sbuff = sbuff + formatString(hlp, 12) + "|";
        // Types 12 and 6 take their text from the line type in the debtor's language, not from the
        // line itself.
        if (il.getInvoiceLineType().getType() == 12
                || il.getInvoiceLineType().getType() == 6) {
            hlp = getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage());
        } else if (il instanceof InvoiceLineProduct) {
            hlp = getLineDescription(il);
        } else {
            hlp = il.getDescription();
        }
        sbuff = sbuff + formatString(hlp, 100) + "|";
        // Without a delivery scheme the frequency field stays empty, but its separator is still
        // written so later columns keep their positions.
        if (deliveryScheme != null) {
            sbuff = sbuff + formatNumber(deliveryScheme.getFrequency()) + "|";
        } else {
            sbuff = sbuff + "|";
        }
        // A type 16 InvoiceLineVarious with a percentage is a charge based on a percentage
        boolean isSpecialChargeBasedOnPercentage = (il.getInvoiceLineType().getType() == 16)
                && (il instanceof InvoiceLineVarious) && (((InvoiceLineVarious) il).getPercentage() != 0.0);
        // In-advance invoices, direct invoices and percentage charges get six empty week columns
        // instead of quantities.
        boolean shouldNOTPrintQtys = isInvoiceInAdvance(il.getInvoiceHeader())
                || isDirectInvoice(il.getInvoiceHeader())
                || isSpecialChargeBasedOnPercentage;
        double qty = 0;
        if (shouldNOTPrintQtys) {
            sbuff = sbuff + "|"; // no qty week 1
            sbuff = sbuff + "|"; // no qty week 2
            sbuff = sbuff + "|"; // no qty week 3
            sbuff = sbuff + "|"; // no qty week 4
            sbuff = sbuff + "|"; // no qty week 5
            sbuff = sbuff + "|"; // no qty week 6
        } else {
            qty = getCostCenterReportQuantity(year1, week1, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year2, week2, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year3, week3, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year4, week4, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year5, week5, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
            qty = getCostCenterReportQuantity(year6, week6, il.getAllCostCenterReportLines());
            sbuff = sbuff + formatQuantity(qty, false) + "|";
        }
        // A percentage charge leaves both qty and amount empty. Its value reaches the file only
        // through the line amount column further on.
        if (isSpecialChargeBasedOnPercentage) {
            sbuff = sbuff + "|"; // no qty
            sbuff = sbuff + "|"; // no amount
        } else if ((il.getInvoiceLineType().getType() == 3)
                || (il.getInvoiceLineType().getType() == 4)) {
            sbuff = sbuff + "|"; // no qty
            sbuff = sbuff + formatAmount(il.getBilledQty(), false) + "|"; // the BilledQty of type 3 or 4 lines acts as amount
        } else {
            sbuff = sbuff + formatQuantity(il.getBilledQty(), false) + "|";
            sbuff = sbuff + "|"; // no amount
        }
        // Price is left empty for percentage charges and type 6 lines.
        if (isSpecialChargeBasedOnPercentage ||
                (il.getInvoiceLineType().getType() == 6)) {
            sbuff = sbuff + "|";
        } else {
            sbuff = sbuff + formatAmount(il.getPrice(), false) + "|";
        }
        sbuff = sbuff + formatAmount(il.getDiscountPercentage(), false) + "|";
        sbuff = sbuff + formatAmount(il.getAmount(), false) + "|";
        sbuff = sbuff + formatAmount(il.getAdjustmentBilledQty(), false) + "|";
        // Only in-advance invoices fill the period columns. A min or max week of 0 or less is
        // written as an empty field.
        if (isInvoiceInAdvance(il.getInvoiceHeader())) {
            int week = getMinWeek(il.getAllCostCenterReportLines());

            if (week > 0) {
                sbuff = sbuff + formatNumber(week) + "|";
            } else {
                sbuff = sbuff + "|";
            }

            week = getMaxWeek(il.getAllCostCenterReportLines());

            if (week > 0) {
                sbuff = sbuff + formatNumber(week) + "|";
            } else {
                sbuff = sbuff + "|";
            }

            if (il.getInvoiceLineType().getType() == 1) {
                int noOfWeeks = getNumberOfWeeks(il.getAllCostCenterReportLines());
                double qtyPerWeek = 0;
                if (noOfWeeks != 0) {
                    // The billed quantity is spread evenly, e.g. 12 billed over 4 weeks gives 3
                    // per week. With no weeks found, the whole billed quantity is used so the
                    // division is never by zero.
                    qtyPerWeek = il.getBilledQty() / noOfWeeks;
                } else {
                    qtyPerWeek = il.getBilledQty();
                }
                // This is the last field, so no separator follows. Lines of other types end with
                // an empty last field after the max-week separator.
                sbuff = sbuff + formatQuantity(qtyPerWeek, false);
            } else {
                sbuff = "" + sbuff;
            }
        } else {
            // Empty min and max week fields, followed by an empty qty-per-week field, keep the
            // column count the same as for in-advance invoices.
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = "" + sbuff;
        }
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Unlike the other detail records, TX carries no part, business unit or delivery-customer
     * fields.
     */
    private String getTaxInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "TX|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";

        // Only InvoiceLineVarious lines have a percentage. Other lines get one empty field in
        // place of both percentage and amount.
        if (il instanceof InvoiceLineVarious ilv) {

            sbuff = sbuff + formatAmount(ilv.getPercentage(), false) + "|";
            sbuff = sbuff + formatAmount(ilv.getAmount(), false);
        } else {
            sbuff = sbuff + "|";

            sbuff = "" + sbuff;
        }

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getCostCentreRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr,
                                       int invoicePart, int businessUnitSeqNr,
                                       int delToCustSeqNr, int costCentreSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "CC|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        sbuff = sbuff + formatString(cri.getCostCenter().getCode(), 6) + "|";
        sbuff = sbuff + formatString(cri.getCostCenter().getDescription(), 30) + "|";
        sbuff = sbuff + formatAmount(cri.getAmount(), false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getGarmentChargeRecord(int envelopeNr, long invoiceSeqNr,
                                          int invoicePart, int businessUnitSeqNr,
                                          int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "GC|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(garmChargeSeqNr) + "|";
        sbuff = sbuff + formatNumber(reportType) + "|";
        // obj must implement IGarmentChargesAppxRptStralfors, or the cast throws
        // ClassCastException.
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getYear()) + "|";
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getWeek()) + "|";
        sbuff = sbuff + formatNumber(((IGarmentChargesAppxRptStralfors) obj).getDepartmentNumber()) + "|";
        sbuff = sbuff + formatString(((IGarmentChargesAppxRptStralfors) obj).getDepartmentDesc(), 40) + "|";

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * Same key fields as the GC records it closes, followed by the total.
     */
    private String getGarmentChargeTrailerRecord(int envelopeNr, long invoiceSeqNr,
                                                 int invoicePart, int businessUnitSeqNr,
                                                 int delToCustSeqNr, int garmChargeSeqNr, int reportType, double total) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "GT|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(garmChargeSeqNr) + "|";
        sbuff = sbuff + formatNumber(reportType) + "|";
        sbuff = sbuff + formatAmount(total, false) + "|";
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getCostCentreGroupRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr,
                                            int invoicePart, int businessUnitSeqNr,
                                            int delToCustSeqNr, int costCentreSeqNr) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "CG|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        // The group is labelled by the line type's description in the debtor's language.
        sbuff = sbuff + formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType()) + "|";
        sbuff = sbuff + formatString(getDescription(cri.getInvoiceLine().getInvoiceLineType(),
                cri.getInvoiceLine().getInvoiceHeader().getDebtor().getLanguage()), 40) + "|";
        sbuff = sbuff + formatAmount(cri.getAmount(), false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getCostCentreDetailRecord(CostCenterReport cri, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr,
                                             int delToCustSeqNr, int costCentreSeqNr, double sumQty, double sumAmt, double[] qtyPerWeek) {
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfInvoicesPerPayBy = 0;
        numberOfRecordsPerPayBy++;

        String sbuff = "CD|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(invoiceSeqNr) + "|";
        sbuff = sbuff + formatNumber(invoicePart) + "|";
        sbuff = sbuff + formatNumber(businessUnitSeqNr) + "|";
        sbuff = sbuff + formatNumber(delToCustSeqNr) + "|";
        sbuff = sbuff + formatNumber(costCentreSeqNr) + "|";
        sbuff = sbuff + formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType()) + "|";
        String hlp = "";
        String sizeCode = "";
        String finishingMethodCode = "";

        InvoiceLine il = cri.getInvoiceLine();
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
            // Size and finishing method codes are blank when the product line has none.
            sizeCode = ((InvoiceLineProduct)il).getSizeDefinition() != null ? ((InvoiceLineProduct)il).getSizeDefinition().getCode() : "";
            finishingMethodCode = ((InvoiceLineProduct)il).getFinishingMethod() != null ? ((InvoiceLineProduct)il).getFinishingMethod().getCode() : "";
        }

        sbuff = sbuff + formatString(hlp, 12) + "|";
        sbuff = sbuff + formatString(sizeCode, 12) + "|";
        sbuff = sbuff + formatString(finishingMethodCode, 6) + "|";
        if ((il.getInvoiceLineType().getType() == 12) ||
                (il.getInvoiceLineType().getType() == 6)) {
            hlp = il.getInvoicelineSubTypeDescription();
        } else if (il instanceof InvoiceLineProduct) {
            hlp = getLineDescription(il);
        } else {
            hlp = il.getDescription();
        }
        sbuff = sbuff + formatString(hlp, 100) + "|";
        hlp = "";
        // A delivery scheme code is written only for type 1 product lines with sub type 0.
        if ((il instanceof InvoiceLineProduct) &&
                (il.getInvoiceLineType().getType() == 1) &&
                (il.getInvoiceLineSubType() == 0)) {
            hlp = ((InvoiceLineProduct) il).getDeliverySchemeCode();
        }
        sbuff = sbuff + formatString(hlp, 6) + "|";

        double qty1 = 0;
        double qty2 = 0;
        double qty3 = 0;
        double qty4 = 0;
        double qty5 = 0;
        double qty6 = 0;

        // Direct invoices, or a missing qtyPerWeek array, produce six empty week columns.
        if (!isDirectInvoice(il.getInvoiceHeader()) && qtyPerWeek != null) {
            // Manual invoices have no weekly split, so the whole summed quantity goes into the
            // sixth week slot and slots 1 to 5 stay 0.
            if (isManualInvoice(il.getInvoiceHeader())) {
                qty6 = sumQty;
            } else {
                // A slot is filled only when its reporting week is set and the array is long
                // enough. Otherwise it is written as 0, e.g. a 3-element array leaves slots 4 to 6
                // at 0.
                if ((year1 > 0) && (week1 > 0) &&
                        (qtyPerWeek.length >= 1)) {
                    qty1 = qtyPerWeek[0];
                }
                if ((year2 > 0) && (week2 > 0) &&
                        (qtyPerWeek.length >= 2)) {
                    qty2 = qtyPerWeek[1];
                }
                if ((year3 > 0) && (week3 > 0) &&
                        (qtyPerWeek.length >= 3)) {
                    qty3 = qtyPerWeek[2];
                }
                if ((year4 > 0) && (week4 > 0) &&
                        (qtyPerWeek.length >= 4)) {
                    qty4 = qtyPerWeek[3];
                }
                if ((year5 > 0) && (week5 > 0) &&
                        (qtyPerWeek.length >= 5)) {
                    qty5 = qtyPerWeek[4];
                }
                if ((year6 > 0) && (week6 > 0) &&
                        (qtyPerWeek.length >= 6)) {
                    qty6 = qtyPerWeek[5];
                }
            }
            sbuff = sbuff + formatQuantity(qty1, false) + "|";
            sbuff = sbuff + formatQuantity(qty2, false) + "|";
            sbuff = sbuff + formatQuantity(qty3, false) + "|";
            sbuff = sbuff + formatQuantity(qty4, false) + "|";
            sbuff = sbuff + formatQuantity(qty5, false) + "|";
            sbuff = sbuff + formatQuantity(qty6, false) + "|";
        } else {
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
            sbuff = sbuff + "|";
        }

        sbuff = sbuff + formatQuantity(sumQty, false) + "|";
        sbuff = sbuff + "|";
        // For types 12, 6 and 16 a zero price is written blank, while any other type prints its
        // price even when it is 0.
        if ( (((il.getInvoiceLineType().getType() == 12) ||
                (il.getInvoiceLineType().getType() == 6) ||
                (il.getInvoiceLineType().getType() == 16)) &&
                (cri.getInvoiceLine().getPrice() == 0)) ) {
            sbuff = sbuff + formatString("", 8) + "|"; // blank instead of a zero amount
        } else {
            sbuff = sbuff + formatAmount( cri.getInvoiceLine().getPrice() , false) + "|";
        }
        sbuff = sbuff + "|";
        sbuff = sbuff + formatAmount(sumAmt, false);

        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    /**
     * The trailer increments numberOfRecordsPerPayBy before writing it, so the count includes the
     * trailer itself. It does not touch the per-invoice counter.
     */
    private String getPayByTrailerRecord(int envelopeNr) {
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "PT|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        sbuff = sbuff + formatNumber(numberOfInvoicesPerPayBy) + "|";
        sbuff = sbuff + formatNumber(numberOfRecordsPerPayBy);
        sbuff = sbuff + "\r\n";

        return sbuff;
    }

    private String getPayByDetailRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr) {
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "PD|";
        sbuff = sbuff + formatNumber(plantSeqNr) + "|";
        sbuff = sbuff + formatNumber(envelopeNr) + "|";
        String hlp = "";
        // The service employee name is blank when the customer or its service employee is absent.
        if (child.getCustomer() != null &&
                child.getCustomer().getServiceEmployee() != null) {
            hlp = child.getCustomer().getServiceEmployee().getName();
        }
        sbuff = sbuff + formatString(hlp, 40) + "|";
        sbuff = sbuff + formatString(child.getSplitUpDesc(), 30) + "|";
        sbuff = sbuff + formatNumber(child.getDebtor().getNumber()) + "|";
        hlp = "";
        // When a parent invoice is given, its number is shown, so child invoices are listed under
        // the number of the invoice that pays them.
        if (parent != null) {
            hlp = getFormattedInvoiceNumber(parent);
        } else {
            hlp = getFormattedInvoiceNumber(child);
        }
        sbuff = sbuff + formatString(hlp, 16) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getDivision().getCode(), 6) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getDescription(), 30) + "|";
        sbuff = sbuff + formatString(child.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
        sbuff = sbuff + formatAmount(child.getTotalAmountExclVAT(), false) + "|";
        sbuff = sbuff + formatAmount(child.getPayThisAmount(), false);
        sbuff = sbuff + "\r\n";

        return sbuff;
    }
}
