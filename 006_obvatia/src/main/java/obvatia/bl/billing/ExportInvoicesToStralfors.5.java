package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.util.ABSNumberUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use a new instance, since the counters, totals, plant number and
 * report weeks live in fields and build up across calls.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {
	
	// keep track of the number of records processed, used for various
	// totals which must be printed in the report
	private long numberOfRecordsPerPlant = 0;
	/**
	 * Counts per pay-by group.
	 */
	private long numberOfRecordsPerPayBy = 0;
	/**
	 * Counts per invoice.
	 */
	private long numberOfRecordsPerInvoice = 0;
	
	// the plant seq nr, printed in each record
	private int plantSeqNr = 0;
	
	// the years and weeks for which the per-week quantities are reported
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
	
	// running totals per report type
	private double totalResidualValue = 0;
	private double totalRepairs = 0;
	private double totalRestockingFee = 0;
	private double totalEmblems = 0;
	private double totalSales = 0;
	private double totalPrepCharge = 0;
	
	// build the out of circulation detail record
	private String getResValueDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, int reportType, Object obj) {
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		
		// multiple out of circulation report types treated in this method therefore some field values must be set based on report type
		if (reportType == 1) {
			sbuff = "RV|";
			// add to the total
			totalResidualValue += ((VOutOfCirculationHistory) obj).getResidualvalue();	
		} else {
			sbuff = "RF|";
			// add to the total
			totalRestockingFee += ((VOutOfCirculationHistory) obj).getResidualvalue();
		}
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VOutOfCirculationHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getProductcode(), 12) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getProductdesc(), 30) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getReasoncode(), 6) + "|";
		sbuff += formatString(((VOutOfCirculationHistory) obj).getReasondesc(), 30) + "|";
		// Dates are formatted first and then fit to 8 characters.
		sbuff += formatString(formatDate(((VOutOfCirculationHistory) obj).getIncircdate()), 8) + "|";
		sbuff += formatString(formatDate(((VOutOfCirculationHistory) obj).getOutofcircdate()), 8) + "|";
		sbuff += formatAmount(((VOutOfCirculationHistory) obj).getResidualvalue(), false) + "|";
		sbuff += formatAmount(((VOutOfCirculationHistory) obj).getTobechargedpercentage(), false) + "|";
		// add end of line
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	// build the repair detail record
	private String getRepairDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalRepairs += ((VRepairHistory) obj).getAmount();
		
		sbuff = "RP|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VRepairHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VRepairHistory) obj).getRepairCode(), 12) + "|";
		sbuff += formatString(((VRepairHistory) obj).getRepairDesc(), 30) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getPricePerMinute(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getUnitePrice(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getMinutes(), false) + "|";
		sbuff += formatAmount(((VRepairHistory) obj).getAmount(), false) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getCategory()) + "|";
		sbuff += formatNumber(((VRepairHistory) obj).getQuantity()) + "|";
		// Customer owned is written as a single Y or N.
		sbuff += formatString(((VRepairHistory) obj).isCustomerOwned() ? "Y" : "N", 1) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the sales detail record
	private String getSalesDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalSales += ((VGarmentSalesHistory) obj).getAmount();

		sbuff = "SA|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VGarmentSalesHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VGarmentSalesHistory) obj).getSizeCode(), 12) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getSalesPrice(), false) + "|";
		sbuff += formatNumber(((VGarmentSalesHistory) obj).getQuantity()) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getAmount(), false) + "|";
		sbuff += formatAmount(((VGarmentSalesHistory) obj).getDiscountPercentage(), false) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the preparation charge detail record
	private String getPrepChargeDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalPrepCharge += ((VIssueHistory) obj).getPrepCharge();

		sbuff = "PC|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VIssueHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VIssueHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatString(((VIssueHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VIssueHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VIssueHistory) obj).getSizeDefinitionCode(), 12) + "|";
		sbuff += formatString(((VIssueHistory) obj).getSizeDefinitionDesc(), 30) + "|";
		sbuff += formatNumber(((VIssueHistory) obj).getQuantity()) + "|";
		// The unit price is derived as charge over quantity, e.g. 12.50 for 5 items gives 2.50; a
		// zero charge writes 0 without dividing.
		sbuff += formatAmount(((VIssueHistory) obj).getPrepCharge() != 0 ? ((VIssueHistory) obj).getPrepCharge() / ((VIssueHistory) obj).getQuantity() : 0, false) + "|";
		sbuff += formatAmount(((VIssueHistory) obj).getPrepCharge(), false) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the emblem detail record
	private String getEmblemDetailRecord(int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, int delToCustSeqNr, 
			int garmChargeSeqNr, Object obj) {
		String sbuff = "";
		
		// add to the totals
		this.numberOfRecordsPerInvoice++;
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy++;
		totalEmblems += ((VEmblemHistory) obj).getAmount();
		
		sbuff = "EM|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatNumber(envelopeNr) + "|";
		sbuff += formatNumber(invoiceSeqNr) + "|";
		sbuff += formatNumber(invoicePart) + "|";
		sbuff += formatNumber(businessUnitSeqNr) + "|";
		sbuff += formatNumber(delToCustSeqNr) + "|";
		sbuff += formatNumber(garmChargeSeqNr) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getWearerNumber()) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getWearerName(), 40) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getDistribPointNumber()) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getDistribPointDesc(), 30) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getProductCode(), 12) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getProductDesc(), 30) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getSizeCode(), 12) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getQuantity()) + "|";
		sbuff += formatAmount(((VEmblemHistory) obj).getAmount(), false) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateLineDesc(), 80) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateCode(), 6) + "|";
		sbuff += formatString(((VEmblemHistory) obj).getEmblemTemplateDesc(), 30) + "|";
		sbuff += formatNumber(((VEmblemHistory) obj).getEmblemSpecification()) + "|";
		// add end of line
		sbuff += "\r\n";

		return sbuff;
	}
	
	// build the cost centre report records for the given cost centre report data
	private String getCostReport(ArrayList data, int envelopeNr,
			long invoiceSeqNr, int invoicePart, 
			int businessUnitSeqNr, boolean compressed) {
		String sbuff = "";
		String ilCode = null;
		String prevIlCode = null;
		// -1 never matches a real ID, so the first record always counts as a new customer and
		// opens the whole hierarchy.
		long prevDelToCustID = -1;
		long prevCostCentreID = -1;
		long prevLineTypeNr = -1;
		long prevProductID = -1;
		long prevSizeID = -1;
		long prevFinMethID = -1;
		long prevWeighingCatID = -1;
		long delToCustID = -1;
		long costCentreID = -1;
		long lineTypeNr = -1;
		long productID = -1;
		long sizeID = -1;
		long finMethID = -1;
		long weighingCatID = -1;
		double price = 0;
		// -999 instead of 0 so that a first line priced 0 still differs from the previous price
		// and starts a detail record.
		double prevPrice = -999;
		boolean custChanged = false;
		boolean costCentreChanged = false;
		boolean lineTypeChanged = false;
		boolean detailChanged = false;
		Iterator it = data.iterator();
		CostCenterReport cri = null;
		CostCenterReport copyCri = null;
		InvoiceLine il = null;
		InvoiceLineProduct ilp = null;
		InvoiceLineVarious ilv = null;
		InvoiceHeader cih = null;
		int costCentreSeqNr = 1;
		int delToCustSeqNr = 0;
		double sumQty;
		double sumAmt;
		double[] qty = new double[6];
		
		while (it.hasNext()) {
			cri = (CostCenterReport) it.next();
			il = cri.getInvoiceLine();
			ilp = null;
			ilv = null;
			// Only product lines have product, size, finishing method and weighing category; other
			// lines keep -1 for each, so all non-product lines with equal price and code share one
			// detail key.
			if (il instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) il;
			if (il instanceof InvoiceLineVarious) ilv = (InvoiceLineVarious) il;
			cih = il.getInvoiceHeader();
			delToCustID = cih.getCustomer().getID();
			costCentreID = cri.getCostCenter().getID();
			lineTypeNr = il.getInvoiceLineType().getType();
			productID = -1;
			if (ilp != null && ilp.getProduct() != null) productID = ilp.getProduct().getID();
			sizeID = -1;
			if (ilp != null && ilp.getSizeDefinition() != null) sizeID = ilp.getSizeDefinition().getID();
			finMethID = -1;
			if (ilp != null && ilp.getFinishingMethod() != null) finMethID = ilp.getFinishingMethod().getID();
			weighingCatID = -1;
			if (ilp != null && ilp.getWeighingCategory() != null) weighingCatID = ilp.getWeighingCategory().getID();
			price = il.getPrice();
			ilCode = il.getCode();

			custChanged = (delToCustID != prevDelToCustID);
			if (custChanged) {
				costCentreChanged = true;
			} else {
				costCentreChanged = (costCentreID != prevCostCentreID);
			}
			if (costCentreChanged) {
				lineTypeChanged = true;
			} else {
				lineTypeChanged = (lineTypeNr != prevLineTypeNr);
			}
			// The detail key has no cost centre or customer part; after a customer, cost centre or
			// line type change the group block forces detailChanged true, so equal product, size,
			// price and code under a new group still yield a new detail record.
			detailChanged = ((productID != prevProductID) || (sizeID != prevSizeID) || 
					(finMethID != prevFinMethID) || (price != prevPrice) ||
					(weighingCatID != prevWeighingCatID) || !ilCode.equals(prevIlCode));

						
			if (custChanged) {
				prevDelToCustID = delToCustID;
				// generate del to cust record
				delToCustSeqNr += 1;
				sbuff += getDelToCustomerRecord(cih, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr);
				
				// reset the lower hierarchical fields
				costCentreSeqNr = 0;
				costCentreChanged = true;
			}
			if (costCentreChanged) {
				prevCostCentreID = costCentreID;
				costCentreSeqNr += 1;
				// The amount is set on a copy so the shared report record keeps its own amount,
				// which the summing helpers read again for later records.
				copyCri = (CostCenterReport) cri.makeCopy();
				// obtain the total amount for the current cost centre, delToCust combination
				copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, false));
				sbuff += getCostCentreRecord(copyCri, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr);
				copyCri = null;
				// reset the lower hierarchical fields
				lineTypeChanged = true;
			}
			if (lineTypeChanged) {
				prevLineTypeNr = lineTypeNr;
				// generate group cost center
				copyCri = (CostCenterReport) cri.makeCopy();
				// obtain the total amount for the current cost centre, 
				// delToCust, linetype combination
				copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, true));
				sbuff += getCostCentreGroupRecord(copyCri, envelopeNr,
						invoiceSeqNr, invoicePart, 
						businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr);
				// reset the lower hierarchical fields
				detailChanged = true;
			}
			// When compressed, only customer, cost centre and group records are written; prev
			// detail fields are never updated, but they aren't read in that mode either.
			if (!compressed) {
				if (detailChanged) {
					// generate cost center detail
					prevProductID = productID;
					prevSizeID = sizeID;
					prevFinMethID = finMethID;
					prevPrice = price;
					prevWeighingCatID = weighingCatID;
					prevIlCode = ilCode;
					// obtain the total qty and amount for the current cost centre, 
					// delToCust, linetype, product, size, finishingMethod, price, weighing category, code combination
					sumQty = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr,
							productID, sizeID, finMethID, price, weighingCatID, ilCode, true);
					sumAmt = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr,
							productID, sizeID, finMethID, price, weighingCatID, ilCode, false);
					// A fresh array per detail, so a week slot left unset (year or week 0) is
					// reported as 0 and not the previous detail's value.
					qty = new double[6];
					if (year1 > 0 && week1 > 0) qty[0] = getQtyPerWeek(data, cri, year1, week1);
					if (year2 > 0 && week2 > 0) qty[1] = getQtyPerWeek(data, cri, year2, week2);
					if (year3 > 0 && week3 > 0) qty[2] = getQtyPerWeek(data, cri, year3, week3);
					if (year4 > 0 && week4 > 0) qty[3] = getQtyPerWeek(data, cri, year4, week4);
					if (year5 > 0 && week5 > 0) qty[4] = getQtyPerWeek(data, cri, year5, week5);
					if (year6 > 0 && week6 > 0) qty[5] = getQtyPerWeek(data, cri, year6, week6);
					
					sbuff += getCostCentreDetailRecord(cri, envelopeNr,
							invoiceSeqNr, invoicePart, 
							businessUnitSeqNr, delToCustSeqNr, costCentreSeqNr,
							sumQty, sumAmt, qty);
				}
			}
		}
		return sbuff;
	}
	
	// obtain the qty for a specific year and week within the generic data report
	private double getQtyPerWeek(ArrayList data, CostCenterReport ccr, 
			int year, int week) {
		return getQtyOrAmtPerWeek(data, ccr, year, week, true);
	}

	// obtain the qty or amount for a specific year and week within the generic data report
	private double getQtyOrAmtPerWeek(ArrayList data, CostCenterReport ccr, 
				int year, int week, boolean qtyNeeded) {
		// Missing data, a missing reference record or an unset year or week gives 0.
		if (data == null || data.isEmpty() || ccr == null || year <= 0 || week <= 0) return 0.0;
		Iterator it = data.iterator();
		double sumAmt = 0;
		long pdID = -1;
		long szID = -1;
		long fmID = -1;
		long wID = -1;

		double prc = -999;
		String ilCd = null;

		InvoiceLineProduct ilp = null;
		if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) ccr.getInvoiceLine();
		long productID = -1;
		if (ilp != null && ilp.getProduct() != null) productID = ilp.getProduct().getID();
		long sizeID = -1;
		if (ilp != null && ilp.getSizeDefinition() != null) sizeID = ilp.getSizeDefinition().getID();
		long finMethID = -1;
		if (ilp != null && ilp.getFinishingMethod() != null) finMethID = ilp.getFinishingMethod().getID();
		long weighingCatID = -1;
		if (ilp != null && ilp.getWeighingCategory() != null) weighingCatID = ilp.getWeighingCategory().getID();
		double price = ccr.getInvoiceLine().getPrice();
		String ilCode = ccr.getInvoiceLine().getCode();

		ilp = null;
		CostCenterReport c = null;
		
		while (it.hasNext()) {
			c = (CostCenterReport) it.next();
			ilp = null;
			if (c.getInvoiceLine() instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) c.getInvoiceLine();
			pdID = -1;
			if (ilp != null && ilp.getProduct() != null) pdID = ilp.getProduct().getID();
			szID = -1;
			if (ilp != null && ilp.getSizeDefinition() != null) szID = ilp.getSizeDefinition().getID();
			fmID = -1;
			if (ilp != null && ilp.getFinishingMethod() != null) fmID = ilp.getFinishingMethod().getID();
			wID = -1;
			if (ilp != null && ilp.getWeighingCategory() != null) wID = ilp.getWeighingCategory().getID();
			prc = c.getInvoiceLine().getPrice();
			ilCd = c.getInvoiceLine().getCode();
			// Matches on the same key that opens a detail record in getCostReport plus year and
			// week; keep the two in step or weekly figures won't add up to the detail totals.
			if (
				(c.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == ccr.getInvoiceLine().getInvoiceHeader().getCustomer().getID())
				&& (c.getCostCenter().getID() == ccr.getCostCenter().getID())
				&& (c.getInvoiceLine().getInvoiceLineType().getType() == ccr.getInvoiceLine().getInvoiceLineType().getType())
				&& (productID == pdID) && (sizeID == szID)
				&& (finMethID == fmID) && (prc == price) && (wID == weighingCatID) && (ilCd.equals(ilCode))
				&& c.getYear() == year && c.getWeek() == week) {
				// Quantities are rounded to whole units and amounts to 2 decimals per record
				// before summing, e.g. quantities 1.4 and 1.4 sum to 2, not 3.
				sumAmt += qtyNeeded ? ABSNumberUtils.round(c.getQuantity(), 0) : ABSNumberUtils.round(c.getAmount(), 2); 
			}
		}
		return sumAmt;
	}

}
