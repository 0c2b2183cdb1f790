package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject{
	
	private PDInvoiceHeader pdInvoiceHeader;
	
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	private PDDeliveryScheme pdDeliveryScheme;
	
	private PDCustomerBillingComment pdCustomerBillingComment;
	
	private long numberOfRecordsPerPlant = 0L;
	private long numberOfInvoicesPerPlant = 0L;
	private long numberOfRecordsPerPayBy = 0L;
	private long numberOfInvoicesPerPayBy = 0L;
	private long numberOfRecordsPerInvoice = 0L;
	private Date currentDate = null;
	private int acceptGiroFormat = 0;
	private int plantSeqNr = 0;
	private int year1 = 0,week1 = 0,week2 = 0,week3 = 0,week4 = 0,week5 = 0,week6 = 0;
	private double totalGarmentCharge = 0D;	

	/**
	 * Sums the amounts excluding VAT over the headers whose customer and default BU both match. A
	 * customer without a default BU counts as BU -1, so passing buID -1 selects those customers.
	 * For example, two matching headers of 100.0 and 50.5 give 150.5.
	 */
	private double calculateSubTotalPerCustAndBU(ArrayList invoiceHeaders, long buID, long custID) {
		InvoiceHeader ih = null;
		double res = 0D;
		Iterator it = invoiceHeaders.iterator();
		while(it.hasNext()) {
			ih = (InvoiceHeader) it.next();
			long currentCustID = ih.getCustomer().getID();
			long currentBuID = -1;
			if(ih.getCustomer().getDefaultBU() != null) {
				currentBuID = ih.getCustomer().getDefaultBU().getID();
			}
			if(currentBuID == buID && currentCustID == custID) {
				res += ih.getTotalAmountExclVAT();
			}
		}
		
		return res;
	}
	
	
	
	/**
	 * Getting invoice lines of an invoice
	 * @param lines invoice lines
	 * @param childs children (if exists)
	 * @param envelopeNr Envelope Number
	 * @param invoiceSeqNr Invoice Sequence Number
	 * @param invoicePart greater than 0 if layout 2 must be exported
	 * @return string with the exported records
	 */
	private String exportAllInvoiceLines(ArrayList lines, ArrayList childs, int envelopeNr, long invoiceSeqNr, int invoicePart) {
		
		// Returns an empty string for null or empty input, so callers can always append the
		// result.
		if(lines == null || lines.isEmpty()) {
			return "";
		}
		
		boolean isLayout2 = invoicePart > 0;
		
		int invoicePartSeqNr = 0; 
		
		String sbuff = "";
		
		// Processing relies on the invoice lines coming in the correct order
		
		boolean isChild = (childs != null && !childs.isEmpty());
		
		// The previous values start at -999 so the first exported line always registers as a
		// change. The current values are reset to -1 for every line.
		long prevInvoiceID = -999, invoiceID = -1;
		long prevBUID = -999, buID = -1;
		boolean buChanged = false; 
		long prevDelToCustID = -999, delToCustID = -1;
		boolean delToCustChanged = false;
		int prevLineTypeNr = -999, lineTypeNr = -1;
		boolean lineTypeChanged = false;
		String prevSplitUpCode = null, splitUpCode = null;
		boolean splitUpCodeChanged = false;
		
		int businessUnitSeqNr = 0, delToCustSeqNr = 0, invoiceLineSeqNr = 0;
		
		InvoiceLine il = null;
		InvoiceHeader ih = null;
		DeliveryScheme deliveryScheme = null;
		ProductListPerCustomer plpc = null;
		long productID  = -1L;
		long sizeID  = -1L;
		long finMethodID  = -1L;
		
		
		
		Iterator it = lines.iterator();
		while(it.hasNext()) {
			il = (InvoiceLine) it.next();
			
			// skip lines without an ID
			if(il.getID() == -1L) {
				continue;
			}
			
			ih = il.getInvoiceHeader();
			
			invoiceID = -1L;
			buID = -1L;
			buChanged = false; 
			delToCustID = -1L;
			delToCustChanged = false;
			lineTypeNr = -1;
			lineTypeChanged = false;
			splitUpCodeChanged = false;
			
			invoiceID = ih.getID();
			
			if(ih.getCustomer() != null) {
				delToCustID = ih.getCustomer().getID();
				
				if(ih.getCustomer().getDefaultBU() != null) {
					buID = ih.getCustomer().getDefaultBU().getID();
				}
			}
			
			// layout 2 splits per invoice
			
			splitUpCode = ih.getSplitUpCode();
			
			lineTypeNr = il.getInvoiceLineType().getType();
			 
			if(isLayout2 && invoiceID != prevInvoiceID) {
				prevInvoiceID = invoiceID;
				invoicePartSeqNr++;
				
				// new invoice part: all groups start again
				
				 buChanged = true; 
				 delToCustChanged = true;
				 lineTypeChanged = true;
				 splitUpCodeChanged = true;
			}
			
			// A new business unit also opens a new delivery customer, split-up group and line type
			// group, so its lines never continue the previous unit's grouping. Lines without a
			// customer or default BU count as BU -1.
			if(buID != prevBUID) {
				prevBUID = buID;
			
				buChanged = true; 
				delToCustChanged = true;
				splitUpCodeChanged = true;
				lineTypeChanged = true;
			}
			
			if(delToCustID != prevDelToCustID) {
				prevDelToCustID = delToCustID;
			
				delToCustChanged = true;
				lineTypeChanged = true;
			}
			
			// Split-up codes only start new groups when the invoice has children. A null code
			// never counts as a change, and the last non-null code is kept for comparison.
			if(isChild && splitUpCode != null && !splitUpCode.equals(prevSplitUpCode)) {
				prevSplitUpCode = splitUpCode;
				splitUpCodeChanged = true;
				lineTypeChanged = true;
			}
			
			// The line type must be compared even when no other group changed. The first line
			// always differs from -999, so the first non-skipped line always opens a line type
			// group.
			if(prevLineTypeNr != lineTypeNr) {
				prevLineTypeNr = lineTypeNr;
				
				lineTypeChanged = true;
			}
			
			
			// The business unit record is written before the delivery customer record, and the
			// delivery customer sequence restarts at 0. Each BU therefore numbers its delivery
			// customers from 1.
			if(buChanged) {
				businessUnitSeqNr++;
	
				sbuff += getProcessingBURecord(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePartSeqNr);
				delToCustSeqNr = 0;
			}
			
			// A split-up code change opens a new delivery customer record only for child invoices.
			// The delivery customer sequence number keeps counting within the current business
			// unit.
			if(delToCustChanged || (splitUpCodeChanged && isChild)) {
				delToCustSeqNr++;
				
				sbuff += getDelToCustomerRecord(ih, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr);
			}
			
				
			// invoice line type changed; lines of type 18 get no records here
			
			if(lineTypeChanged && lineTypeNr != 18) {
				// The line number is reset to 1 for each new line type group. Nothing shown
				// increments it afterwards, so every line of a group carries the same line
				// sequence number.
				sbuff += getInvoiceLineTypeRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr);
				
				prevLineTypeNr = il.getInvoiceLineType().getType();
				
				invoiceLineSeqNr = 1;
			}
			
			// The delivery scheme is cleared for every line. A scheme is passed on only for type 1
			// product lines that have a non-blank scheme code, a rent-frequency product list entry
			// and a known frequency.
			deliveryScheme = null;
			 
			if(il instanceof InvoiceLineProduct && il.getInvoiceLineType().getType() == 1) {
				if(((InvoiceLineProduct) il).getDeliverySchemeCode() != null && !"".equals(((InvoiceLineProduct) il).getDeliverySchemeCode().trim())) {
					// product invoice line with a delivery scheme code
					
					plpc = null;
					
					// find Product List Per Customer for date and Product/Size/FinMethod
					
					productID = -1L; sizeID = -1L; finMethodID = -1L;
					
					if(((InvoiceLineProduct) il).getProduct() != null) {
						productID = ((InvoiceLineProduct) il).getProduct().getID();
					}
					
					if(((InvoiceLineProduct) il).getSizeDefinition() != null) {
						sizeID = ((InvoiceLineProduct) il).getSizeDefinition().getID();
					}
					
					if(((InvoiceLineProduct) il).getFinishingMethod() != null) {
						finMethodID = ((InvoiceLineProduct) il).getFinishingMethod().getID();
					}
					
					// The lookup is made only when a product is set. A size or finishing method
					// that is missing is passed as -1.
					if(productID > 0) {
						// Lookup failures are only logged, and the line is then exported without a
						// delivery scheme.
						try {
							plpc = pdProductListPerCustomer.getProductListPerCustomer(ih.getInvoiceDate(), ih.getCustomer().getID(), productID, sizeID, finMethodID);
						}
						catch(Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
							plpc = null;
						}
					}
					
					// Frequency only for rent products
					
					if(plpc != null && plpc.isRentPriceFrequency()) {
						try {
							int frqNr = -1;
							deliveryScheme = new DeliveryScheme();
							deliveryScheme.setCode(((InvoiceLineProduct) il).getDeliverySchemeCode());
							frqNr = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliveryScheme.getCode());
							if(frqNr != -999) { // -999: no frequency found for the code
								deliveryScheme.setFrequency(frqNr);
							}
							else {
								deliveryScheme = null; // ignore record
							}
						}
						catch(Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
							deliveryScheme = null;
						}
					}
				}
			}
			
			if(lineTypeNr != 18) {
				sbuff += getInvoiceLineRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr, businessUnitSeqNr, delToCustSeqNr, invoiceLineSeqNr, deliveryScheme);
			}
		}
		
		return sbuff;
	}
	
	/**
	 * Plant header record
	 * @param ih
	 * @return
	 */
	private String getInvoicePlantHeaderRecord(InvoiceHeader ih) {
		// The plant sequence and the plant record count go up once per plant header. The file
		// trailer reports numberOfRecordsPerPlant, so every record writer must increment it.
		plantSeqNr++;
		
		numberOfRecordsPerPlant++;
		
		
		
		String sbuff = "PH|";
		sbuff += formatNumber(plantSeqNr) + "|";
		sbuff += formatDate(currentDate) + "|";
		
		String latinOWithStroke = "ø";
		String latinOWithStrokeUpper = "Ø";
	
		String plantName = "EXAMPLE TEXTILE SERVICE A/S"; 
		String street = "Examplevej 1";
		String zip = "DK - 0000";
		String city = ""; city = "S"+latinOWithStroke+"ndrested";
		String banckAccount = "Example Bank: 0000 0000000000";
		String cvr = "00000000";
		String email = "invoice@plant.example";
		String url = "www.plant.example";
		
		// The default plant details are replaced for business unit codes 115, 675 and 685. If a
		// code matches both checks, the later block wins.
		if("115".equals(ih.getInvoiceBusinessUnit().getCode())) {
			plantName = "SAMPLE LINEN SERVICE A/S";
			street = "Samplevej 2";
			zip = "DK - 0001";
			city = latinOWithStrokeUpper + "lvedal";
			banckAccount = "Giro:  0000 00000000";
			cvr = "11111111";
		}
		
		if("675".equals(ih.getInvoiceBusinessUnit().getCode()) || "685".equals(ih.getInvoiceBusinessUnit().getCode())) {
			plantName = "DEMO LINEN SERVICE A/S";
			street = "Demovej 3";
			zip = "DK - 0002";
			city = "Vesterby";
			banckAccount = "Giro: 0000 0000000";
			cvr = "22222222";
		}
		
		sbuff += formatString(plantName,60) + "|";
		sbuff += formatString(street,30) + "|";
		sbuff += formatString(zip,15) + "|";
		sbuff += formatString(city,30) + "|";
		sbuff += formatString(banckAccount,30) + "|";
		sbuff += formatString(cvr,30) + "|";
		sbuff += formatString(email, 40) + "|";
		sbuff += formatString(url, 30) + "|";
		sbuff += formatString(getInvoiceRemark(ih),300);
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	
	/**
	 * The trailer counts itself in the record total before writing it.
	 */
	private String getFileTrailerRecord() {
		numberOfRecordsPerPlant++;
		
		String sbuff = "FT|";
		sbuff += formatNumber(numberOfInvoicesPerPlant) + "|";
		sbuff += formatNumber(numberOfRecordsPerPlant);
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	
	private String getInvoiceHeaderRecord(InvoiceHeader ih, BankInstitution laundryBank, int envelopeNr, long invoiceSeqNr) {
		boolean hasChildInvoiceInAdvance = false; // value must be calculated here once
		String invoiceType = "";

		// The per-invoice record count starts at 1 because the header itself is the first record
		// of the invoice. The per-plant and per-pay-by counters also count this header.
		numberOfRecordsPerInvoice = 1L;
		totalGarmentCharge = 0D;
		
		numberOfRecordsPerPlant++;
		numberOfInvoicesPerPlant++;
		numberOfRecordsPerPayBy++;
		numberOfInvoicesPerPayBy++;
		
		String sbuff = "IH|";
		sbuff += formatNumber(plantSeqNr) + "|"; // Plant number 
		sbuff += formatNumber(envelopeNr) + "|"; // Envelope Number
		sbuff += formatNumber(invoiceSeqNr) + "|"; // Invoice Seq-Nr.
		
		// P = print immediately, A = automatic
		
		String hlp = "A";
		// A pay-by customer of type 1 overrides the debtor's print setting. The invoice is marked
		// P only when the setting is 2 and it has been printed neither internally nor externally.
		int printInvoice = ih.getDebtor().getCustomerBillingInfo().getPrintInvoice();
		
		if(ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
			if(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1) { 
				printInvoice = ih.getPayByCustomer().getCustomerBillingInfo().getPrintInvoice();
			}
		}
		
		if(ih.getExternalPrintDate() == null && printInvoice == 2 && ih.getPrintDate() == null) {
			hlp = "P";
		}
		else {
			hlp = "A";
		}
		
		sbuff += hlp + "|";
		
		hasChildInvoiceInAdvance = isChildInvoiceInAdvance(ih);
		
		invoiceType = getInvoiceTypeStr(ih, hasChildInvoiceInAdvance);
		
		hlp = formatString(invoiceType, 3);
		
		sbuff += hlp + "|";
		
		// print code (layout): 0 for children, else 1 or 2
		
		hlp = "0";
		
		// Only a parent invoice, whose parent ID equals its own ID, gets layout 1 or 2. Child
		// invoices keep 0.
		if(ih.getParentInvoiceHeaderID() == ih.getID()) {
			if(ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode())) {
				hlp = "2";
			}
			else {
				hlp = "1";
			}
		}
		
		sbuff += hlp + "|"; 
		
		// D = direct invoice, S = invoice in advance, A = other
		
		hlp = "";
		// A direct invoice wins over an invoice in advance. A parent with a child invoice in
		// advance is also marked S.
		if(isDirectInvoice(ih)) {
			hlp = "D";
		}
		else if(isInvoiceInAdvance(ih) || hasChildInvoiceInAdvance) {
			hlp = "S";
		}
		else {
			hlp = "A";
		}
		
		sbuff += hlp + "|"; 
		
		// Customer's Name
		
		sbuff += formatString(ih.getDebtor().getName(), 40) + "|";
		
		// Additional Name Info
		
		sbuff += formatString(ih.getDebtor().getExtraname1(), 40) + "|"; 
		
		// Contact person
		
		sbuff += formatString(ih.getContactPerson().getName(), 40) + "|"; 
		
		sbuff += formatString(ih.getAddress().getStreet(), 30) + "|";

	
		sbuff += formatString(ih.getDebtor().getCountry().getCode(), 3) + "|";
		
		sbuff += formatString(ih.getAddress().getZipCode(), 15) + "|";
		sbuff += formatString(ih.getAddress().getCity(), 30) + "|";
		
		// Invoice Start Date
		
		hlp = "";
		// Direct invoices use the invoice date as the start date. Otherwise the next period's date
		// is preferred over the header's own start date.
		if(isDirectInvoice(ih)) {
			hlp = formatString(formatDate(ih.getInvoiceDate()), 8);
		}
		else if(ih.getNextPeriodStartDate() != null) {
			hlp = formatString(formatDate(ih.getNextPeriodStartDate()), 8);
		}
		else {
			hlp = formatString(formatDate(ih.getStartDate()), 8);
		}
		
		sbuff += hlp + "|";
		
		// Invoice End Date
		
		if(ih.getNextPeriodEndDate() != null) {
			hlp = formatString(formatDate(ih.getNextPeriodEndDate()), 8);
		}
		else {
			hlp = formatString(formatDate(ih.getEndDate()), 8);
		}
		
		sbuff += hlp + "|";
		

		// Payment terms description
		
		hlp = "";
		
		hlp = formatString(removeCrLF(ih.getPaymentTermsDescription()), 40);
		
		sbuff += hlp + "|";
		
		// pay-by customer number and name, else the debtor's
		
		hlp = "";
		if(ih.getPayByCustomer() != null) {
			hlp = formatNumber(ih.getPayByCustomer().getNumber());
		}
		else {
			hlp = formatNumber(ih.getDebtor().getNumber());
		}
		
		sbuff += formatString(hlp, 12) + "|";
		
		hlp = "";
		if(ih.getPayByCustomer() != null) {
			hlp = ih.getPayByCustomer().getName();
		}
		else {
			hlp = ih.getDebtor().getName();
		}
		
		sbuff += formatString(hlp, 40) + "|";
			
		// Due date
		
		hlp = formatString(formatDate(ih.getPaymentTermsDueDate()), 8);
		
		sbuff += hlp + "|";
		
		// Customer number
		
		hlp = formatNumber(ih.getDebtor().getNumber());
		sbuff += formatString(hlp, 12) + "|";
		
		// Invoice number
		
		hlp = getFormattedInvoiceNumber(ih, invoiceType);
		
		sbuff += formatString(hlp, 16) + "|";
		
		// Invoice date

		hlp = formatString(formatDate(ih.getInvoiceDate()), 8);

		sbuff += hlp + "|";
		
		// Currency
		
		sbuff += formatString(ih.getCurrency().getCode(), 3) + "|";
		
		// Amount of the invoice without VAT
		
		sbuff += formatAmount(ih.getTotalAmountExclVAT(), false) + "|";
		
		// Amount to pay
		
		sbuff += formatAmount(ih.getPayThisAmount(),false) + "|";
		
		// Y = payment is performed by Accept Giro, N = not
		
		hlp = "N";
		
		// pay-by customers of type 1 or 2 never get an Accept Giro
		
		boolean b = false;
		
		// For pay-by customers of type 1 or 2, Accept Giro is blocked even if the payment terms or
		// an appendix would allow it.
		b = ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null && 
			(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1 || 
			 ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2);
		
		boolean hasAppendix = false;
		
		// The appendix is checked only for pay-by customers of type 3 or when there is no pay-by
		// customer.
		if( ( (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null && ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 3) 
			||  ih.getPayByCustomer() == null)
		 ) {	
			hasAppendix = existsAcceptGiroAppendixDefined(ih.getDebtor().getID());
		}
			
		// Accept Giro also needs a positive amount to pay, so credit notes and zero invoices get
		// N.
		if((ih.getPaymentTermsType() == 5 || hasAppendix) && ih.getPayThisAmount() > 0 && !b) {
			hlp = "Y";
		}
		
		sbuff += formatString(hlp, 1) + "|";
		
		hlp = "";
		if(ih.getPaymentTermsType() == 5) {
			hlp = ih.getBankAccount();
		}
		sbuff += formatString(hlp, 10) + "|";

		hlp = "";
		
		// code line only for Accept Giro format 4
		
		if((ih.getPaymentTermsType() == 5 || hasAppendix) && acceptGiroFormat == 4) {
			hlp = ih.getAcceptGiroCodeLine();
		}
		
		sbuff += formatString(hlp, 30) + "|";
		
		// year and week numbers
		
		if(year1 > 0) {
			hlp = formatNumber(year1);
		}
		else {
			hlp = "";
		}
		
		sbuff += hlp + "|";
		
		// Invoices in advance, parents with a child in advance, and manual invoices leave all six
		// week fields empty. The six separators keep the field count the same.
		if(!isInvoiceInAdvance(ih) && !hasChildInvoiceInAdvance && !isManualInvoice(ih)) {
			hlp = "";
			if(week1 > 0) {
				hlp = formatNumber(week1);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week2 > 0) {
				hlp = formatNumber(week2);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week3 > 0) {
				hlp = formatNumber(week3);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week4 > 0) {
				hlp = formatNumber(week4);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week5 > 0) {
				hlp = formatNumber(week5);
			}
			
			sbuff += hlp + "|";
			
			hlp = "";
			if(week6 > 0) {
				hlp = formatNumber(week6);
			}
			
			sbuff += hlp + "|";
		}
		else {
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
		}
		
		hlp = "";
		if(ih.getLaundryBankInstitution() != null) {
			hlp = ih.getLaundryBankInstitution().getLaundryBankAccount();
		}
		
		sbuff += formatString(hlp, 30) + "|";
		
		hlp = "";
		if(laundryBank != null) {
			hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
		}
		
		sbuff += formatString(hlp, 8) + "|";
		
		// billing comment, only if the debtor is not the customer
		
		hlp = "";
		
		try {
			// Debtors are compared by customer number, not by object. A lookup failure leaves the
			// comment empty and the export continues.
			if(ih.getDebtor() != null && ih.getCustomer() != null && ih.getDebtor().getNumber() != ih.getCustomer().getNumber()) {
				hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getDebtor().getID());
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ""); // ignore error here
		}
     	
		sbuff += formatString(removeCrLF(hlp), 300) + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getIlnNumber());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getEdiMethod());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null && ih.getDebtor().getCustomerEDIInfo().getContactPerson() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getContactPerson().getName(),430);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getRequisitionNumber(),30);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) {
			hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getAccountingString(),30);
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatNumber(ih.getDebtor().getInvoiceCopies());
		}
		
		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor() != null) {
			hlp = formatString(ih.getDebtor().getExtraname2(),40);
		}
		

		sbuff += hlp + "|";
		
		hlp = "";
		if(ih.getDebtor().getMailAddress() != null) {
			hlp = formatString(ih.getDebtor().getMailAddress().getStreet2(),30);	
		}
		
		sbuff += hlp;
		
		sbuff += "\r\n";
		
		return sbuff;
	}
	
	/**
	 * Errors are only logged and then count as no appendix, so the invoice falls back to the
	 * payment-terms check.
	 */
	private boolean existsAcceptGiroAppendixDefined(long debtorID) {
		boolean b = false;
		
		try {
			// appendix type 18: Accept Giro
			b = pdInvoiceHeader.isInvoiceAppendixDefinedForCustomer(debtorID, 18);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		return b;
	}


}
