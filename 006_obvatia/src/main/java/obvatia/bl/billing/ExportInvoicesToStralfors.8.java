package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject
{
    protected ABSResourceBundle res;
    
    private PDInvoiceHeader pdInvoiceHeader;
    private PDCustomerBillingComment pdCustomerBillingComment;
    
    private SimpleDateFormat dateFormat;
    
    /** Number of records added per plant (incremented for each PB record). */
    private long numberOfRecordsPerPlant = 0;

    /** Compute number of records per payBy  */
    private long numberOfRecordsPerPayBy = 0;

    /** Type of AcceptGiro format, used for Stralfors exports.
     *  The default value is 0. */
    private int acceptGiroFormat = 0;

    private int plantSeqNr = 0;

    /**
     * Builds one pipe-separated "PB" record for the pay-by customer of the header passed in,
     * ending in CRLF. Amounts are summed over every invoice in the list with the same pay-by ID,
     * not just this header.
     */
    private String getPayByCustomerRecord(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr)
    {
    	// The plant counter grows by one per PB record, while the pay-by counter restarts at 1 so
    	// later detail records of this pay-by count from here.
    	numberOfRecordsPerPlant += 1;
    	numberOfRecordsPerPayBy = 1;
    	
    	Date maxDueDate = ih.getPaymentTermsDueDate();
    	Date maxInvoiceDate = ih.getInvoiceDate();
    	Date minStartDate = ih.getStartDate();
    	Date maxEndDate = ih.getEndDate();
    	Date nullDate = ABSDateUtils.getABSMaxDate();
    	double sumTotalAmountExclVat = 0.0;
    	double sumTaxAmount = 0.0;
    	double sumPayThisAmount = 0.0;
    	
    	/* verify dates and amounts that should be added to the payBy recipient record 
    	   (and should reflect only the amounts and dates that belongs to this payBy) */
    	if (allInvoices != null && !allInvoices.isEmpty() && ih.getPayByCustomer() != null)
    	{
    		InvoiceHeader oih = null;
    		Iterator it = allInvoices.iterator();
    		
    		while (it.hasNext())
    		{
    			oih = (InvoiceHeader)it.next();
    			
    			// Pay-by customers are matched by ID, so two different objects with the same ID
    			// are treated as one payer.
    			if (oih != null && oih.getPayByCustomer() != null && oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID())
    			{
                    sumTotalAmountExclVat += ABSNumberUtils.round(oih.getTotalAmountExclVAT(), 2);

                    // Tax is derived as the rounded pay amount minus the rounded net amount,
                    // rounded again, e.g. 125.004 and 103.306 give 125.00 - 103.31 = 21.69.
                    sumTaxAmount += 
                            ABSNumberUtils.round(ABSNumberUtils.round(oih.getPayThisAmount(), 2) - 
                                                 ABSNumberUtils.round(oih.getTotalAmountExclVAT(), 2), 2);

                    sumPayThisAmount += ABSNumberUtils.round(oih.getPayThisAmount(), 2);

        			// Only invoices of the same pay-by customer widen the window; a missing date
        			// or the max-date placeholder never replaces the value taken from the header
        			// passed in.
        			if (oih.getPaymentTermsDueDate() != null && 
                            ABSDateUtils.compareSQLDates(oih.getPaymentTermsDueDate(), nullDate) != 0
                        && ABSDateUtils.compareSQLDates(oih.getPaymentTermsDueDate(), maxDueDate) > 0)
        			{
        				maxDueDate = oih.getPaymentTermsDueDate();
        			}
        			
        			if (oih.getInvoiceDate() != null && 
                            ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0 
                        && ABSDateUtils.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0)
        			{
        				maxInvoiceDate = oih.getInvoiceDate();
        			}
        			
        			if (oih.getEndDate() != null && ABSDateUtils.compareSQLDates(oih.getEndDate(), nullDate) != 0
                                && ABSDateUtils.compareSQLDates(oih.getEndDate(), maxEndDate) > 0)
        			{
        				maxEndDate = oih.getEndDate();
        			}
        			
        			// Start date takes the earliest value while the other three dates take the
        			// latest, so the record spans the whole billed period of the payer.
        			if (oih.getStartDate() != null && ABSDateUtils.compareSQLDates(oih.getStartDate(), nullDate) != 0 
                                && ABSDateUtils.compareSQLDates(oih.getStartDate(), minStartDate) < 0)
        			{
        				minStartDate = oih.getStartDate();
        			} 
    			}
    		}
    	}
    	
        // Field order and widths form the record layout; inserting or moving a field shifts every
        // later column.
        String sbuff = "PB|";

        sbuff += formatNumber(this.plantSeqNr) + "|";
        
        sbuff += formatNumber(envelopeNr) + "|";
        
        // Outside the earlier check, the pay-by customer is dereferenced without a null test, so a
        // header without one fails here.
        sbuff += formatString(ih.getPayByCustomer().getName(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getExtraname1(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getExtraname2(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getContactPersonName(), 40) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(), 30) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(), 30) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getCountry().getCode(), 3)  + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(), 15) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(), 30) + "|";
        
        String hlp = "";
        
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
        {
        	// Payment terms use the debtor's language, not the pay-by customer's.
        	hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
        	hlp = removeCrLF(hlp);
        }
        
        sbuff += formatString(hlp, 40) + "|";
        
        sbuff += formatNumber(ih.getPayByCustomer().getNumber()) + "|";
        
        sbuff += formatDate(maxDueDate) + "|";
        
        sbuff += formatDate(maxInvoiceDate) + "|";
        
        sbuff += formatString(ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";
        
        sbuff += formatAmount(sumTotalAmountExclVat, false) + "|";
        
        sbuff += formatAmount(sumTaxAmount, false) + "|";
        
        sbuff += formatAmount(sumPayThisAmount, false) + "|";
        
        sbuff += formatDate(minStartDate) + "|";
        
        sbuff += formatDate(maxEndDate) + "|";
        
        hlp = "N";
        String hlp2 = "";
        
        // Payment type 5 with an appendix set up marks the record "Y" and supplies the customer's
        // bank account; otherwise "N" and an empty account.
        if (ih.getPayByCustomer().getPaymentType() == 5 && existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID()))
        {
        	hlp = "Y";
        	
        	if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
            {
        		hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
            }
        }
        
        sbuff += formatString(hlp, 1) + "|";
        
        sbuff += formatString(hlp2, 10) + "|";
        
        hlp = "";
        
        // The OCR line is filled only for payment type 5 when the AcceptGiro format is 4.
        if (ih.getPayByCustomer().getPaymentType() == 5 && acceptGiroFormat == 4)
        {
        	hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber());
        }
        
        sbuff += formatString(hlp, 30) + "|";
        
        hlp = "";
        
        if (ih.getPayByCustomer().getCustomerBillingInfo() != null && 
                            ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)
        {
        	hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();
        }
        
        sbuff += formatString(hlp, 30) + "|";
        
        hlp = "";
        
        if (laundryBank != null)
        	hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        
        // This field has no trailing separator, so it runs straight into the remark field that
        // follows.
        sbuff += formatString(hlp, 8);
        
        /* Remarks */
        hlp = "";
        // A failure reading the remark is logged and leaves the remark empty, so the record is
        // still written.
        try 
        {
        	if (ih.getPayByCustomer() != null)
        		hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
        }
        catch (Exception ex) 
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        hlp = removeCrLF(hlp);
        sbuff += formatString(hlp, 300) + "|";
        
        hlp = "";
        
        if (ih.getPayByCustomer() != null)
        	hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies()); 
        
        sbuff += hlp;

        sbuff += "\r\n";

        return sbuff;
    }
    
    /**
     * Returns the second element of the AcceptGiro result as the code line, or null when the call
     * fails or the result does not have exactly two elements.
     */
    private String computeOCRLineForPayByCustomer(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, long payByCustomerNumber)
	{
		String acceptGiroCodeLine = null;
		
		try
		{
			ArrayList result = acceptGiroReferenceProcedures.fillAcceptGiroFields(ih.getDebtor().getID(), ih.getPayThisAmount(),
																 ih.getDebtor().getNumber(), payByCustomerNumber,
																 ih.getCurrency().getID(), ih.getInvoiceDate());

			if (result != null && result.size() == 2) 
			{
				acceptGiroCodeLine = (String)result.get(1); 
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return acceptGiroCodeLine;
	}
    
    /**
     * Collects the invoices of the same pay-by customer and writes one detail record for each; a
     * parent invoice (parent ID equal to its own ID) is replaced by its children. Returns an empty
     * string when none match.
     */
    private String getPayByListDetails(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr)
    {
    	ArrayList payByInvoices = new ArrayList();
    	Iterator itp = null;
    	InvoiceHeader oih = null;
    	
    	if (allInvoices != null && ih.getPayByCustomer() != null)
    	{
    		itp = allInvoices.iterator();
    		
    		while (itp.hasNext())
    		{
    			oih = (InvoiceHeader)itp.next();
    			
    			if (oih.getPayByCustomer() != null && oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID())
    			{
    				payByInvoices.add(oih);
    			}
    		}
    	}
    	
    	if (payByInvoices == null || payByInvoices.isEmpty())
    	{
    		return "";
    	}
    	
    	InvoiceHeader child = null;
    	Iterator itc = null;
    	ArrayList childs = null;
    	
    	itp = payByInvoices.iterator();
    	
    	StringBuilder sbuffSB = new StringBuilder(); 
    	
    	while (itp.hasNext())
    	{
    		oih = (InvoiceHeader)itp.next();
    		
    		// For a parent, only its children are written; if loading them fails or none exist,
    		// nothing is written for that parent.
    		if (oih.getParentInvoiceHeaderID() == oih.getID())
    		{
	    		childs = null;
	    		
	    		try 
	    		{
	    			childs = pdInvoiceHeader.getAllChildsForPayByDeatilStralforsExport(oih.getParentInvoiceHeaderID());
				} 
	    		catch (Exception ex)
	    		{
	    			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrChildInvoicesPayByDetails") + " (" + res.getString("msgInvID") + " " + oih.getID() + ")");
	    			childs = null;
				}
	    		
	    		if (childs != null && !childs.isEmpty())
	    		{
	    			itc = childs.iterator();
	    			
	    			while (itc.hasNext())
	    			{
	    				child = (InvoiceHeader)itc.next();
	    				sbuffSB.append(getPayByDetailRecord(oih, child, envelopeNr));
	    			}
	    		}
    		}
    		else
    		{
    			sbuffSB.append(getPayByDetailRecord(null, oih, envelopeNr));
    		}
    	}
    	
    	return sbuffSB.toString();
    }
    
    private int getMinWeek(List data)
    {
    	return getMinMaxWeek(data, true);
    }
    
    private int getMaxWeek(List data)
    {
    	return getMinMaxWeek(data, false);
    } 
    
    /**
     * Orders entries by year*100+week, e.g. 2023 week 52 gives 202352, which sorts below 202401,
     * yet returns only the week part. An empty or null list gives 0.
     */
    private int getMinMaxWeek(List data, boolean needMin)
    {
    	if (data == null || data.isEmpty())
    	{
    		return 0;
    	}
    	else 
    	{
    		int minYearWeek = 999999;
    		int maxYearWeek = 000000;
    		int yearWeek = 0;
    		int minWeek = 0;
    		int maxWeek = 0;
    		
    		CostCenterReport ccr = null;
    		Iterator it = data.iterator();
    		
    		while (it.hasNext())
    		{
    			ccr = (CostCenterReport)it.next();
    			
    			yearWeek = (ccr.getYear() * 100) + ccr.getWeek();
    			
    			if (yearWeek > maxYearWeek)
    			{
    				maxYearWeek = yearWeek;
    				maxWeek = ccr.getWeek();
    			}
    			
    			if (yearWeek < minYearWeek)
    			{
    				minYearWeek = yearWeek;
    				minWeek = ccr.getWeek();
    			}
    		}
    		
    		if (needMin == true)
    		{
    			return minWeek;
    		}
    		else 
    		{
    			return maxWeek;
    		}
    	}
    }
    
    /**
     * Counts distinct year-week pairs; Integer boxing lets contains compare by value.
     */
    private int getNumberOfWeeks(List data)
    {
    	if (data == null || data.isEmpty())
    	{
    		return 0;
    	}
    	else 
    	{
    		ArrayList weeks = new ArrayList();
    		Integer yearWeek = null;
    		CostCenterReport ccr = null;
    		Iterator it = data.iterator();
    		
    		while (it.hasNext())
    		{
    			ccr = (CostCenterReport)it.next();
    			yearWeek = (ccr.getYear() * 100) + ccr.getWeek();
    			
    			if (!weeks.contains(yearWeek))
    			{
    				weeks.add(yearWeek);
    			}
    		}
    		
    		return weeks.size();
    	}
    }
    
    private String getYearWeekAsString(ArrayList data, int index)
    {
    	int yw = 0;
    	
    	if (data != null && data.size() > index)
    	{
    		yw = (Integer)data.get(index);
    	}
    	
    	String hlp = "";
    	
    	if (yw != 0)
    	{
    		hlp = formatNumber(yw);
    	}
    	
    	return hlp;
    }
    
    private int getCostCenterReportYear(int index, List costReportLines)
    {
    	return getCostCenterReportYearOrWeek(index, costReportLines, 0);
    }
    
    private int getCostCenterReportWeek(int index, List costReportLines)
    {
    	return getCostCenterReportYearOrWeek(index, costReportLines, 1);
    }
    
    /**
     * Index counts runs of equal year and week in list order, so the lines must be grouped by
     * year-week. typeOfNeed 0 returns the year, anything else the week; 0 when the index is not
     * reached.
     */
    private int getCostCenterReportYearOrWeek(int index, List lines, int typeOfNeed)
    {
    	if (lines == null)
    	{
    		return 0;
    	}
    	
    	boolean found = false;
    	
    	Iterator it = lines.iterator();
    	CostCenterReport ccr = null;
    	int cIdx = -1;
    	int prevYear = -1;
    	int prevWeek = -1;
    	
    	while (it.hasNext() && !found)
    	{
    		ccr = (CostCenterReport)it.next();
    		
    		if (prevYear != ccr.getYear() || prevWeek != ccr.getWeek())
    		{
    			cIdx++;
    			prevYear = ccr.getYear();
    			prevWeek = ccr.getWeek();
    		}
    		
    		if (cIdx == index)
    		{
    			if (typeOfNeed == 0)
    			{
    				return ccr.getYear();
    			}
    			else 
    			{
    				return ccr.getWeek();
    			}
    		}
    	}
    	
    	return 0;
    }
    
    private double getCostCenterReportQuantity(int year, int week, List costReportLines)
    {
    	return getCostCenterReportQuantityOrAmount(year, week, costReportLines, false);
    }
    
    private double getCostCenterReportQuantityOrAmount(int year, int week, List costReportLines, boolean needAmount)
    {
    	if (costReportLines == null || costReportLines.isEmpty())
    	{
    		return 0.0;
    	}
    	
    	// Year or week 0 is the "not found" value from the lookups above, so it yields 0 instead
    	// of matching lines.
    	if (year == 0 || week == 0)
    	{
    		return 0.0;
    	}
    	
    	Iterator it = costReportLines.iterator();
    	CostCenterReport ccr = null;
    	double qty = 0.0;
    	
    	while (it.hasNext())
    	{
    		ccr = (CostCenterReport)it.next();
    		if (ccr.getYear() == year && ccr.getWeek() == week)
    		{
    			qty += needAmount ? ccr.getAmount() : ccr.getQuantity();
    		}
    	}
    	
    	return qty;
    }
    
    private String getLineDescription(InvoiceLine il)
    {
    	String hlp = il.getDescription();
    	if (hlp == null)
    	{
    		hlp = "";
    	}
    	
    	if (il instanceof InvoiceLineProduct ilp)
    	{
    		String hlp2 = getDescription(ilp.getSizeDefinition(), ilp.getInvoiceHeader().getDebtor().getLanguage());
    		
    		// Size and finishing texts that are blank or just "-" are left out of the description.
    		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
    		{
    			hlp = hlp + ", " + hlp2;
    		}
    		
    		hlp2 = getDescription(ilp.getFinishingMethod(), ilp.getInvoiceHeader().getDebtor().getLanguage());
    		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
    		{
    			hlp = hlp + ", " + hlp2;
    		}
    	}    			
    	
    	return hlp;
    }
    
    private String getPackingNoteLineDescription(PackingNoteLine pnl, Language lang)
    {
    	String hlp = pnl.getCustomDesc();
    	// A blank custom description falls back to the product description.
    	if (hlp == null || "".equals(hlp.trim()))
    	{
    		hlp = getDescription(pnl.getProduct(), lang);
    	}
    	
    	String hlp2 = getDescription(pnl.getSizeDefinition(), lang);
		
		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
		{
			hlp = hlp + ", " + hlp2;
		}
		
		hlp2 = getDescription(pnl.getFinishingMethod(), lang);
		if (hlp2 != null && !"".equals(hlp2.trim()) && !"-".equals(hlp2.trim()))
		{
			hlp = hlp + ", " + hlp2;
		}
		
		return hlp;
    }
    
    private String getInvoiceRemark(InvoiceHeader ih)
    {
    	String remark = "";
    	
		// get description from general remark for this invoice header
		Date currentDate = Date.valueOf(LocalDate.now());
    	Date minDate = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkStartDate();
    	Date maxDate = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkEndDate();
    	
    	if (maxDate == null)
    	{
    		maxDate = ABSDateUtils.getABSMaxDate();
    	}
    	
    	// The general remark is read only while today lies in the plant's remark window, start
    	// inclusive and end exclusive; a missing end date means the window stays open.
    	if (ABSDateUtils.compareSQLDates(minDate, currentDate) <= 0   
                && ABSDateUtils.compareSQLDates(currentDate, maxDate) < 0)
		{
    		try
    		{
    			remark = pdInvoiceHeader.getGeneralInvoiceRemark(ih.getID());
    		}
    		catch (Exception ex)
    		{
    			ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		}
		}
    	
    	return removeCrLF(remark);
    }
    
    private String getDescription(PersistentObjectDesc obj, Language lang)
	{
		if (obj == null)
		{
			return "";
		}
		
		// Returns an empty string when the object or its text for the language is missing, never
		// null.
		if (obj.getDescription(lang) != null && obj.getDescription(lang).getDescription() != null)
		{
			return obj.getDescription(lang).getDescription();
		}
		else
		{
			return "";
		}
	}
    
    /**
     * Removes spaces and reformats as a number; text that does not parse as a long yields an empty
     * string.
     */
    private String getFormattedCreditorNumber(String internalIdCode)
	{
    	if (internalIdCode == null || "".equals(internalIdCode.trim()))
    	{
    		return "";
    	}
    	
    	String hlp = removeSpaces(internalIdCode);
    	long nr = 0;
    	
    	try
    	{
    		nr = Long.parseLong(hlp);
    		hlp = formatNumber(nr);
    		return hlp;
    	}
    	catch (NumberFormatException nfe)
    	{
    		nr = 0;
    		return "";
    	}
	}
    
    public static String getFormattedInvoiceNumber(InvoiceHeader ih)
    {
    	return getFormattedInvoiceNumber(ih, false);
    }
    
    protected static String getFormattedInvoiceNumber(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
    	return getFormattedInvoiceNumber(ih, getInvoiceTypeStr(ih, isChildInvoiceInAdvance));
	}
    
    private static String getFormattedInvoiceNumber(InvoiceHeader ih, String invoiceType)
	{
    	String hlp = getNumberFormatted(ih.getInvoiceNumber(), false);
    	return hlp + "-" + invoiceType;
	}
    
    /**
     * With noDash true a dash goes after the third digit, e.g. "1234567" becomes "123-4567"; the
     * name reads the other way round.
     */
    private static String getNumberFormatted(long number, boolean noDash)
	{
    	String hlp = formatNumber(number).trim();
    	if (noDash == true && hlp.length() > 3)
    	{
    		hlp = hlp.substring(0, 3) + "-" + hlp.substring(3, hlp.length());
    	}
    	return hlp;
	}
    
    /**
     * Builds a three-letter code from invoice type, layout and frequency period.
     */
    private static String getInvoiceTypeStr(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
    	String type = "";
    	// Frequency 0 is direct, checked before the in-advance test, so a direct invoice is always
    	// "D".
    	if (isDirectInvoice(ih))
    	{
    		type = "D";
    	}
    	else if (isInvoiceInAdvance(ih) || isChildInvoiceInAdvance)
    	{
    		type = "A";
    	}
    	else 
    	{
    		type = "B";
    	}
    	
    	String layout = "";
    	// A negative parent ID gives "E"; a parent with form layout "2" gives "F"; every other
    	// case gives "K".
    	if (ih.getParentInvoiceHeaderID() < 0)
    	{
    		layout = "E";
    	}
    	else if (ih.getParentInvoiceHeaderID() == ih.getID() 
    			 && ih.getFormLayoutCode() != null && "2".equals(ih.getFormLayoutCode()) )
    	{
    		layout = "F";
    	}
    	else 
    	{
			layout = "K";
		}
    	
    	String frqPeriod = "";
    	int frqNr = ih.getInvoiceFrequency().getInvoiceFrequencyNumber();
    	
    	switch (frqNr)
    	{
    		case 0:
    		case 200:
    		{
    			frqPeriod = "D";
    			break;
    		}
    		case 10:
    		case 20:
    		case 30:
    		case 40:
    		case 45:
    		{
    			frqPeriod = "U";
    			break;
    		}
    		case 60:
    		case 130:
    		{
    			frqPeriod = "K";
    			break;
    		}
    		case 70:
    		case 160:
    		{
    			frqPeriod = "H";
    			break;
    		}
    		case 80:
    		case 170:
    		{
    			frqPeriod = "\u00c5";
    			break;
    		}
    		case 110:
    		case 140:
    		{
    			frqPeriod = "M";
    			break;
    		}
    		// An unlisted frequency gives a single space, so the code keeps three characters.
    		default: frqPeriod = " ";
    	}
    	
    	return type + layout + frqPeriod;
	}
    
    private boolean isConsolidateLayout2(InvoiceHeader ih)
    {
    	return (ih != null && ih.getParentInvoiceHeaderID() == ih.getID() 
    				       && ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode()));
    }

    private boolean isManualInvoice(InvoiceHeader ih)
	{
    	// Frequency 200 marks a manual invoice; the period code maps it to "D" like direct
    	// invoices.
    	return ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 200;
	}
    
    private static boolean isDirectInvoice(InvoiceHeader ih)
	{
    	return ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 0;
	}
    
    private boolean isChildInvoiceInAdvance(InvoiceHeader ih)
   	{
       	try 
       	{
			// Any lookup failure is logged and treated as not in advance.
			return pdInvoiceHeader.hasChildInvoiceInAdvance(ih.getParentInvoiceHeaderID()) > 0;
		} 
       	catch (Exception e) 
       	{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
   	}
    
    private static boolean isInvoiceInAdvance(InvoiceHeader ih)
   	{
       	return ih.getNextPeriodStartDate() != null;
   	}
    
    /**
     * Only lines of type 1 with subtype 7 on an in-advance invoice count.
     */
    private boolean isLineInAdvance(InvoiceLine il)
    {
    	return isInvoiceInAdvance(il.getInvoiceHeader())
    			&& il.getInvoiceLineType().getType() == 1
    			&& il.getInvoiceLineSubType() == 7L;
    }
    
    private String formatDate(Date inDate)
    {
        if (inDate == null)
        {
            // A null date becomes an 8-character blank only when formatString pads, which the
            // two-argument overload used here decides.
            return formatString("", 8);
        }
        
        return dateFormat.format(inDate);
    }
    
    private String formatString(String str, int strLen, boolean rightAlign)
    {
        return formatString(str, strLen, rightAlign, '\0');
    }

    /**
     * With the NUL filler the text is returned as is, neither trimmed nor padded; otherwise it is
     * trimmed and padded to strLen.
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler)
    {
        String hlp = str;

        if (hlp == null)
                hlp = "";

        if (filler != '\0')
        {
            if (rightAlign == true)
                hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, filler);
            else
                hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, filler);
        }

        return hlp;
    }
}
