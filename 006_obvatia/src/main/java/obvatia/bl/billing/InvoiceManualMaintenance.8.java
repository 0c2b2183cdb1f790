package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject
{
	private PDTaxGroup pdTaxGroup;
	private PDInvoiceLine pdInvoiceLine;
	private PDStates pdStates;
	
	protected PDCityCounty pdCityCounty;
	
	protected PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;

	private Session session = ServerSessionMgr.getCurrentSession();
	
	protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;

	private boolean hasInvoiceLineTax = false;
	private boolean hasVertexTax =false;

	/**
	 * Pairs an invoice line with its position in the list, so that an updated line can be put back
	 * in the same place.
	 */
	protected static class InvLineAndIndex
	{
		InvoiceLine invLine;
		int indexOf;		
		
		public InvLineAndIndex(InvoiceLine invLine, int indexOf)
		{
			super();
			this.invLine = invLine;
			this.indexOf = indexOf;
		}
		public InvoiceLine getInvLine()
		{
			return invLine;
		}	
		
		public InvoiceLineVarious getInvLineVarious()
		{
			// The caller must ensure the line is an InvoiceLineVarious; otherwise this cast throws
			// ClassCastException.
			return (InvoiceLineVarious)invLine;
		}
		public int getIndexOf() {
			return indexOf;
		}		
	}	

	// Add invoice line VARIOUS directly to invoice header 
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious, 
			boolean updateTaxLines, boolean updateCurrency) throws ServerArchipelException
	{
	    int type = invoiceLineVarious.getInvoiceLineType().getType();
		int invoiceLineNumber = getNextLineNumber(invoiceLineVarious.getInvoiceHeader().getID(), type);
		invoiceLineVarious.setLineNumber(invoiceLineNumber);
		// An empty or blank code is replaced with a single space, which means a stored code is
		// never empty.
		invoiceLineVarious.setCode((invoiceLineVarious.getCode() != null && ! invoiceLineVarious.getCode().trim().isEmpty()
				        ? invoiceLineVarious.getCode() : " "));
		// Set subject to minimum according to invoice line type.
		invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLineVarious.setExtend(true);
		setTaxGroupNull(invoiceLineVarious);
		//Saving InvoiceLine
		long id = pdInvoiceLine.create(invoiceLineVarious);
		invoiceLineVarious.setID(id);
		if (! isSettlementActive() && invoiceLineVarious.getCostCenter() != null)
			createCostCenterRecords(invoiceLineVarious);
		
		ArrayList<Currency> currencies = null;
		if (updateCurrency) {
			//SAVE the InvoiceLineCurrencies
			InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
			currencies = new ArrayList<Currency>();
			currencies.add(invoiceHeader.getCurrency());
			currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
			currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
			// The three entries in currencies are the header currency, the customer invoice
			// currency and the plant currency. The index i is stored as the invoice currency type,
			// so this order must not change. Null currencies are skipped, but their index is still
			// used up.
			for (int i = 0; i <= 2; i++)
			{
				Currency currency = currencies.get(i);
				if (currency != null) {				
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
					InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
					ihc.setCurrency(currency);
					ihc.setInvoiceCurrencyType(i);
					pdInvoiceHeaderCurrency.load(ihc);
					// the exchange rate depends on the currency type on the current invoice header
					currency.setExchangeRate(ihc.getExchangeRate());
					createOrUpdateInvoiceLineCurrency(invoiceLineVarious, true, currency, i, sameCurrency);				
				}
			}		
		}
		if (hasInvoiceLineTax && invoiceLineVarious.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineVarious);
		}
		if (updateTaxLines)
			createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
		calculateTaxGroupForVertex(invoiceLineVarious);
		return invoiceLineVarious;
	}	
	
	public void setTaxGroupNull(InvoiceLineVarious invoiceLineVarious) throws ServerArchipelException 
	{		
		Customer customer = invoiceLineVarious.getInvoiceHeader().getCustomer();	
		
		int type = invoiceLineVarious.getInvoiceLineType().getType();
		
		// For line types 15 and 16 under US tax definitions without Vertex, a tax group that is
		// not defined for the customer's state and this line type is cleared before saving.
		if ((type == 15 || type == 16) &&
				isTaxDefinitionUS() && !hasVertexTax &&
				customer.getStates()!= null && invoiceLineVarious.getTaxGroup()!= null) {
			
			if (pdTaxGroup.existsTaxGroupForStateAndInvLineType(customer.getStates().getID(), invoiceLineVarious.getInvoiceLineType().getID(), invoiceLineVarious.getTaxGroup().getID())) 
			{
				//do nothing
			}
			else 
			{
					invoiceLineVarious.setTaxGroup(null);	
			}						
		}
	}	

	
	//helper function - assumes the amount is correctly allocated to the cost centers
	public void createCostCenterRecords(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		createCostCenterRecords(invoiceLine, true, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
	}

	//helper function - assumes the amount is correctly allocated to the cost centers
	public void createCostCenterRecords(InvoiceLine invoiceLine, boolean deleteRecordsFirst) throws ServerArchipelException
	{
		createCostCenterRecords(invoiceLine, deleteRecordsFirst, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
	}

	public void createCostCenterRecords(InvoiceLine invoiceLine, boolean deleteRecordsFirst, 
			CostCenter costCenter, double amount, double quantity) throws ServerArchipelException
	{
		//WE CLEAR first ALL the records
		if (deleteRecordsFirst)
			pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());		
		

		//Add the cost center report info
		Date endDate = invoiceLine.getInvoiceHeader().getEndDate();
		// When the header has no end date, the invoice date is used instead to set the report's
		// year and week.
		if (endDate == null)
			endDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
		CostCenterReport ccr = new CostCenterReport();
		ccr.setAmount(amount);
		ccr.setQuantity(quantity);
		ccr.setCostCenter(costCenter);		
		// The year of the week is used, not the calendar year, so that week and year stay
		// consistent at the turn of the year.
		ccr.setYear(ABSDateUtils.getYearNumberOfWeek(endDate));		
		ccr.setWeek(ABSDateUtils.getWeekNumber(endDate));
		
		ArrayList allCCRLines = new ArrayList();
		allCCRLines.add(ccr);
		pdInvoiceLine.createCostCenterReport(invoiceLine.getID(), allCCRLines);

		//Add the cost center invoice line info
		CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
		ccil.setAmount(amount);
		ccil.setQuantity(quantity);
		ccil.setCostCenter(costCenter);		
		
		ArrayList allCCILines = new ArrayList();
		allCCILines.add(ccil);
		pdInvoiceLine.createCostCenterInvoiceLines(invoiceLine.getID(), allCCILines);
	}
	
	public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spCHarges = getSeqSpecialCharges();
		return (spCHarges != null);
	}

	public boolean isTaxInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spTaxes = getSeqTaxes();
		return (spTaxes != null);
	}
	
	public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant() throws ServerArchipelException
	{
		Integer spMinAmnt = getSeqMinimumAmount();
		return (spMinAmnt != null);
	}

	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException
	{
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();		
		
		// The value stays -1 when the lookup fails. The failure is only logged, and the query
		// still runs with the plant language.
		long customerLanguageID= -1;
		try {
			customerLanguageID = HelperService.getIDByCode("CUSTOMER",
					"CUSTOMER_ID", "LANGUAGE_ID", customerID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return pdInvoiceLine.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerLanguageID, plantLanguageID);
	}
	
	protected  TaxGroup getTaxGroupForCode(String taxGroupCode, long countryID) throws ServerArchipelException 
	{
		// If the code is not found in the database, a TaxGroup holding only the code is returned
		// instead of null.
		TaxGroup taxGroup = new TaxGroup();  // creates Tax Group entity with non existing code (not found in db)
		taxGroup.setCode(taxGroupCode);
		
		// load properties for the TaxGroup using its code
		TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroupCode, countryID);
		if (foundTaxGroup != null)
			return foundTaxGroup;		
		else
			return taxGroup;		
	}
	
	// Loads the customer's state and tax authorities when they are not loaded yet
	private void loadTaxesInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// An empty code is taken to mean the entity has not been loaded yet, so it is only loaded
		// in that case.
		if (invoiceHeader.getCustomer().getStates() != null && "".equals(invoiceHeader.getCustomer().getStates().getCode()))
			pdStates.load(invoiceHeader.getCustomer().getStates());
		
		if (invoiceHeader.getCustomer().getCityTaxAuthority() != null && "".equals(invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
			pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());

		if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null && "".equals(invoiceHeader.getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
			pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());

	}

	//Generating virtual invoice header
	// Returns the virtual invoice header filled with invoice lines
	// if newLine=true -> the changedInvoiceLine.getInvoiceHeader().getInvoiceLines() does not contain changedInvoiceLine
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException
	{
		InvoiceHeader invoiceHeader = changedInvoiceLine.getInvoiceHeader();
		loadTaxesInfo(invoiceHeader);
		List allInvoiceLines = invoiceHeader.getInvoiceLines();		
		// With newLine the changed line is not yet in the header's list, so it is put at index 0
		// so that special charge totals, the minimum amount and taxes include it.
		if (newLine)
			allInvoiceLines.add(0,changedInvoiceLine);		
		
		//SpecialCharges
		Iterator itSpecialCharge;
		CustomerSpecialCharge specialCharge;
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine;
		InvLineAndIndex invLineAndIndex = null;
		InvoiceLineVarious invoiceLineSpecialCharge = null;
		boolean updateSpChargePerSpChargeLine = false;

		
		// 1. SpecialCharges		
		// We search the special charge price list corresponding to the endDate of the invoice header
		Integer spCharges = getSeqSpecialCharges();
		if (spCharges != null)
		{
			if (changedInvoiceLine.getAllSpecialCharges() != null)
			{
				
				custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
				updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);
				
				itSpecialCharge = changedInvoiceLine.getAllSpecialCharges().iterator();
				List<PriceListPerCustomer> specialChargePriceLists =
						Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10,
								invoiceHeader.getEndDate(), PriceListPerCustomer.class);				
				while (itSpecialCharge.hasNext()) 
				{
					specialCharge = (CustomerSpecialCharge) itSpecialCharge.next();
					// Fixed-amount charges do not depend on the other lines, so they are left as
					// they are. Only the other charges are recalculated against the current lines.
					if (specialCharge.isFixedAmount())
						continue;	// Special charge with fixed amount					
					
					// OBS: we use allInvoice lines so we obtain, based on the type and code, only the lines that has actually been added
					invLineAndIndex = getInvoiceLineOfTypeAndCode(allInvoiceLines, 
							getInvoiceLineTypeSC(), specialCharge.getCode(), 0);					
					GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, 
							specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					if (invLineAndIndex != null)			
					{
						invoiceLineSpecialCharge = invLineAndIndex.getInvLineVarious();
						invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
						
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, specialCharge, currentPrice);							
						if (invoiceLineSpecialCharge.getAmount() == 0 && invoiceLineSpecialCharge.getAdjustmentAmount() == 0 
								&& invoiceLineSpecialCharge.getAdjustmentReason() == null)
						{
							// A virtual line that came out at zero amount, zero adjustment and no
							// adjustment reason is flagged 'X' when its flag is 'I', so a line
							// that has not been stored yet is dropped instead of being inserted as
							// an empty charge. Lines with any other flag keep it.
							if (invoiceLineSpecialCharge.getDbFlag() == 'I')
								invoiceLineSpecialCharge.setDbFlag('X');
						}						
						// we add the new updated invoice line to the collection - 
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(), invoiceLineSpecialCharge);
						continue;	// Special charge - updated or added to the invoice lines of the virtual invoice 
					}
					invoiceLineSpecialCharge = 
						createVirtualSpecialChargeInvoiceLine(invoiceHeader, specialCharge, changedInvoiceLine, currentPrice);
					if (specialChargesGenerated)
						invoiceLineSpecialCharge.setGenerated(true);
					allInvoiceLines.add(invoiceLineSpecialCharge);
				}				
				// The special charge that applies to special charge lines is handled after the
				// loop, so its amount is worked out from the special charge lines just
				// recalculated above.
				if (updateSpChargePerSpChargeLine)
				{
					invLineAndIndex = getInvoiceLineOfTypeAndCode(allInvoiceLines, 
							getInvoiceLineTypeSC(), custSpChargeAppliedToSpChargeInvLine.getCode(), 0);					
					GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, 
							custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());					
					if (invLineAndIndex != null)			
					{
						invoiceLineSpecialCharge = invLineAndIndex.getInvLineVarious();
						invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, custSpChargeAppliedToSpChargeInvLine, currentPrice);							
						if (invoiceLineSpecialCharge.getAmount() == 0 && invoiceLineSpecialCharge.getAdjustmentAmount() == 0 
								&& invoiceLineSpecialCharge.getAdjustmentReason() == null)
						{
							if (invoiceLineSpecialCharge.getDbFlag() == 'I')
								invoiceLineSpecialCharge.setDbFlag('X');
						}						
						// we add the new updated invoice line to the collection - 
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(), invoiceLineSpecialCharge);
					}
					else
					{
						invoiceLineSpecialCharge = 											
							createVirtualSpecialChargeInvoiceLine(invoiceHeader, custSpChargeAppliedToSpChargeInvLine, changedInvoiceLine, currentPrice);
						// we need the current price in case of percentage and in case of included in minimum;							
						updateVirtualSpecialChargeInvoiceLine(invoiceLineSpecialCharge, custSpChargeAppliedToSpChargeInvLine, currentPrice);			
						allInvoiceLines.add(invoiceLineSpecialCharge);						
					}
				}
			}
		}		
	
		// 2. MinimumInvoiceAmount
		// The customer invoice line type
		// It will be added only if minimum amount > 0
		
		InvoiceLineVarious invoiceLineSubjectToMinimum = null;
		double minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		Integer spMinAmnt = getSeqMinimumAmount();
		if (spMinAmnt != null && minInvoiceAmountPerCustomer > 0)
		{
			double invoiceAmountsSubjectToMinimum = 0.0;		
			double invoiceAmountsAndAdjSubjectToMinimum = 0.0;

			ReasonCode adjReason = null;
			
			boolean deleteMinInvAmountLine = false;
			
			Iterator it = allInvoiceLines.iterator();
			int indexOfInvLineSubjectToMin = -1;
			int crtLine = -1;
			while (it.hasNext())
			{
				InvoiceLine invLine = (InvoiceLine) it.next();
				crtLine++;
				if (invLine.getInvoiceLineType().getType() == 17)
				{
					invoiceLineSubjectToMinimum = (InvoiceLineVarious) invLine;
					indexOfInvLineSubjectToMin = crtLine;
					// A minimum-amount line (type 17) with line number 0 was never stored, so it
					// is rebuilt from scratch further down and not updated in place.
					if (invLine.getLineNumber() == 0 )
					{
						// A minimum invoice amount line without line number is a virtual one - it will be deleted.
						deleteMinInvAmountLine = true;
					}
				}
				// Only lines marked to be considered in the minimum invoice amount calculation are summed.
				
				if (invLine.isIncludeInMinimumInvoiceAmountCalculation())
				{
					invoiceAmountsSubjectToMinimum += invLine.getAmount();
					if (invLine.getAdjustmentReason() != null)
					{
						invoiceAmountsAndAdjSubjectToMinimum += invLine.getAdjustmentAmount();
						adjReason = invLine.getAdjustmentReason();
					}
					else					
						invoiceAmountsAndAdjSubjectToMinimum += invLine.getAmount();
				}
			}			
			if (invoiceLineSubjectToMinimum == null)
			{				
				//We have no Minimum invoice amount invoice line
				if(invoiceHeader.getInvoiceType() != 2
					&& adjReason!=null
					&& invoiceAmountsAndAdjSubjectToMinimum >= 0  &&
					invoiceAmountsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer 
					&& (invoiceHeader.getInvoiceType() != 2  
												|| !(invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer))) {
					invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(invoiceHeader, minInvoiceAmountPerCustomer,
																				invoiceAmountsAndAdjSubjectToMinimum , adjReason);
					
					fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLineSubjectToMinimum, invoiceHeader.getInvoiceBusinessUnit());
					allInvoiceLines.add(invoiceLineSubjectToMinimum);
				}
			}
			else
			{
				// We have a minimum invoice amount invoice line and we will
				// update it according to current situation.	
				if (!deleteMinInvAmountLine) {
					invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
					updateVirtualMinAmountInvoiceLine(invoiceLineSubjectToMinimum, minInvoiceAmountPerCustomer, invoiceAmountsAndAdjSubjectToMinimum, adjReason);
					if (invoiceAmountsSubjectToMinimum == 0 && invoiceAmountsAndAdjSubjectToMinimum == 0 && adjReason == null)
					{						
						// We don't have the min invoice amount line anymore
						if (invoiceLineSubjectToMinimum.getDbFlag() == 'I')
							invoiceLineSubjectToMinimum.setDbFlag('X');
					}
					// A stored minimum line is removed when the relevant total is not positive:
					// the raw total if nothing was adjusted, otherwise the adjusted total.
					if ( (invoiceAmountsSubjectToMinimum <= 0 && adjReason == null) || (invoiceAmountsAndAdjSubjectToMinimum <= 0 && adjReason != null) )
					{						
						if (invoiceLineSubjectToMinimum.getDbFlag() == 'I')
							invoiceLineSubjectToMinimum.setDbFlag('X');
					}							
					
					allInvoiceLines.remove(indexOfInvLineSubjectToMin);
					allInvoiceLines.add(indexOfInvLineSubjectToMin, invoiceLineSubjectToMinimum);
				}
				else
				{
					// The unstored line is always removed and is only added back, now rebuilt, if
					// the adjustment conditions still hold.
					allInvoiceLines.remove(indexOfInvLineSubjectToMin);
					if (adjReason != null && invoiceAmountsAndAdjSubjectToMinimum >= 0 &&
							invoiceAmountsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)
					{
						invoiceLineSubjectToMinimum = 
							createVirtualMinAmountInvoiceLine(invoiceHeader, minInvoiceAmountPerCustomer, invoiceAmountsAndAdjSubjectToMinimum , adjReason);
						fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLineSubjectToMinimum, invoiceHeader.getInvoiceBusinessUnit());
						allInvoiceLines.add(invoiceLineSubjectToMinimum);
					}
				}
			}					
		}
		
		// 3. Taxes
		calculateTaxesForVirtualInvoice(changedInvoiceLine, invoiceHeader, allInvoiceLines);	
		// The changed line was inserted at index 0 only so the recalculation above could see it;
		// taking it out again keeps the header's list as the caller passed it. This relies on no
		// step having inserted anything before index 0, since special charge and minimum lines are
		// only replaced in place or appended at the end.
		if (newLine)
			allInvoiceLines.remove(0);
		invoiceHeader.setInvoiceLines(allInvoiceLines);
		return invoiceHeader;
	}
}
