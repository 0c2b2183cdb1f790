package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {
	
	private PDInvoiceLine pdInvoiceLine;	
	private Session session = ServerSessionMgr.getCurrentSession();	
	
	protected boolean hasContractPO;
		
	private int roundTotalAmntInvoice;
	
	private boolean hasInvoiceLineTax = false;
	
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine) throws ServerArchipelException{
		fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, amountFromInvoiceLine, null, false);		
	}
	
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, GenericSpecialChargePrice genericSpecialChargePrice, boolean priceSetAtClientLevel) throws ServerArchipelException{
		invoiceLineSpecialCharge.setGenerated(true);		
		fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, amountFromInvoiceLine, null, null, genericSpecialChargePrice, priceSetAtClientLevel);		
		// The line number is taken after the line is filled, from the header's existing lines of
		// type 16.
		int invoiceLineNumber = getNextLineNumber(invoiceHeader.getID(), 16);		
		invoiceLineSpecialCharge.setLineNumber(invoiceLineNumber);		
		fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());		
		invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());		
	}
	
	public void fillManualSpecialChargeInvoiceLineInfo(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, Double adjAmountFromInvoiceLine, ReasonCode adjReasonCode, GenericSpecialChargePrice generalSpecialChargePrice, boolean priceSetAtClientLevel) throws ServerArchipelException{
		Customer customer = invoiceHeader.getCustomer();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		String description = null;
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();	
		if(specialCharge.getDescription(customer.getLanguage()) != null) {
			description = specialCharge.getDescription(customer.getLanguage()).getDescription();	
		}else if (specialCharge.getDescription(plantLanguage) != null){
			description = specialCharge.getDescription(plantLanguage).getDescription();
		}
		
		double percentage = 0.0;
		double amountForSpecialChargeLine = 0.0;
		double adjAmountForSpecialChargeLine = 0.0;
		double overAmount = 0.0;
		// When the price comes from the client level, defaults are not reset and, for fixed
		// amounts, price and amount are left as already set on the line.
		if(!priceSetAtClientLevel){
			invoiceLineSpecialCharge.fillDefaultValuesSpecialCharges();
		}
		if (!specialCharge.isFixedAmount()) {
			// Percentage -> Amount = percentage/100 * overamount
			percentage = (generalSpecialChargePrice != null) ? generalSpecialChargePrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
			// -999.0 is the sentinel for "no limit": a generic price with -999.0 falls back to the
			// special charge's own limit, and the clamps below are skipped when the resulting
			// limit is still -999.0.
			double spcMinAmount = (generalSpecialChargePrice != null && generalSpecialChargePrice.getMinimumAmount() != -999.0) ? generalSpecialChargePrice.getMinimumAmount()
					:(specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = (generalSpecialChargePrice != null && generalSpecialChargePrice.getMaximumAmount() != -999.0) ? generalSpecialChargePrice.getMaximumAmount()
					: (specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0);
			
			// A null or zero base leaves the line amount at 0.0 and skips the minimum and maximum
			// clamps, so a percentage charge with a minimum still yields zero when there is
			// nothing to charge over.
			if (amountFromInvoiceLine != null && amountFromInvoiceLine != 0){
				overAmount = amountFromInvoiceLine;
				// Mode 3 rounds to whole units first, then after clamping round5 is applied, so
				// clamped minimum or maximum values are also rounded in this mode.
				amountForSpecialChargeLine = roundTotalAmntInvoice == 3 ? 
											ABSNumberUtils.round(overAmount*percentage/100, 0) 
											: ABSNumberUtils.round(overAmount*percentage/100, decimals);
				if ((amountForSpecialChargeLine < spcMinAmount) && (overAmount > 0) && (spcMinAmount != -999.0)){
					amountForSpecialChargeLine = spcMinAmount;
				}
				// The maximum applies only when it is above the minimum, so a maximum configured
				// at or below the minimum never lowers an amount that the minimum clamp raised.
				if ((amountForSpecialChargeLine > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount > spcMinAmount) && (spcMaxAmount != -999.0)){
					amountForSpecialChargeLine = spcMaxAmount;
				}
				if(roundTotalAmntInvoice == 3){
					amountForSpecialChargeLine = ABSNumberUtils.round5(amountForSpecialChargeLine);
				}
			}
			if (adjReasonCode != null && adjAmountFromInvoiceLine != null && adjAmountFromInvoiceLine != 0){
				// overAmount is overwritten by the adjustment base, so when both amounts are
				// present the stored over-amount is the adjustment one.
				overAmount = adjAmountFromInvoiceLine;
				// The adjustment amount always rounds to the currency decimals and is never passed
				// through round5, unlike the main amount in mode 3.
				adjAmountForSpecialChargeLine = ABSNumberUtils.round(adjAmountFromInvoiceLine*percentage/100, decimals);
				if ((adjAmountForSpecialChargeLine < spcMinAmount) && (overAmount > 0) && (spcMinAmount != -999.0)){
					adjAmountForSpecialChargeLine = spcMinAmount;
				}
				if ((adjAmountForSpecialChargeLine > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount > spcMinAmount) && (spcMaxAmount != -999.0)){
					adjAmountForSpecialChargeLine = spcMaxAmount;
				}
			}
			invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
			invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
			invoiceLineSpecialCharge.setGenerated(true);
		} else {
			overAmount = 0.0;
			percentage = 0.0;
			if(!priceSetAtClientLevel){
				//Fixed Amount -> Amount = specialChagre.getActiveAmount()
				amountForSpecialChargeLine = (generalSpecialChargePrice != null) ? generalSpecialChargePrice.getPrice() : specialCharge.getActiveAmount(invoiceHeader.getInvoiceDate());
				// The price keeps the unrounded value while the amount is rounded to the currency
				// decimals, e.g. 12.345 with 2 decimals gives price 12.345 and amount 12.35.
				invoiceLineSpecialCharge.setPrice(amountForSpecialChargeLine);
				amountForSpecialChargeLine = ABSNumberUtils.round(amountForSpecialChargeLine, decimals);
				invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
				invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
			}
		}
		invoiceLineSpecialCharge.setInvoiceLineType(getInvoiceLineTypeSC());
		invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
		invoiceLineSpecialCharge.setCode(specialCharge.getCode());
		invoiceLineSpecialCharge.setDescription(description);
		invoiceLineSpecialCharge.setOverAmount(overAmount);
		// The adjustment is stored even when its amount is zero, as long as a reason and a
		// non-null amount are given.
		if (adjReasonCode != null && adjAmountFromInvoiceLine != null){
			invoiceLineSpecialCharge.setAdjustmentAmount(adjAmountForSpecialChargeLine);
			invoiceLineSpecialCharge.setAdjustmentReason(adjReasonCode);
		}		
		invoiceLineSpecialCharge.setSubjectToMinimum(getInvoiceLineTypeSC().isIncludeInMinimumCalc() && specialCharge.isIncludeInInvoiceMinimum());
		// Generated lines never carry a turnover group; the four-argument overload always marks
		// the line as generated before this runs.
		if(invoiceLineSpecialCharge.isGenerated()){
			invoiceLineSpecialCharge.setTurnoverGroup(null);
		}
		invoiceLineSpecialCharge.setPercentage(percentage);
	}
	
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
		updateMinimumInvoiceAmountLines(invoiceHeader, alsoCreate, updateTaxLines, false);
	}
	
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate) throws ServerArchipelException {
		updateMinimumInvoiceAmountLines(invoiceHeader, alsoCreate, updateTaxLines, calledFromPDAonlyTOCreate, false, null);
	}
	
	public void updateMinimumInvoiceAmountLines (InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice,
			                                     ArrayList<Currency> currencies) throws ServerArchipelException {
		InvoiceLine invoiceLine = null;
		long invoiceHeaderID = invoiceHeader.getID();
		double minInvoiceAmountPerCustomer = 0;
		if(invoiceHeader.getInvoiceHeaderClient() == null)
			minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		else {
			Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
			minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		}

		//No minimum invoice amount defined for client
		if(minInvoiceAmountPerCustomer == 0) return;
		double invoiceAmountsSubjectToMinimum = 0;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("subjectToMinimum", 1, "Y", 9);
		sc.addCondition("extend", 1, "Y", 9);
		// Lines of types 14, 18 and 13 are excluded from the sum that is compared against the
		// minimum.
		sc.addCondition("invoiceLineType_id", 2, 14, 9);
		sc.addCondition("invoiceLineType_id", 2, 18, 9);
		sc.addCondition("invoiceLineType_id", 2, 13, 9);
		invoiceAmountsSubjectToMinimum = pdInvoiceLine.getSumOfAmountsOrAdjustments(sc);

		sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 17, 9);
		ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(sc);
						
		double roundedAmt = ABSNumberUtils.round((minInvoiceAmountPerCustomer - invoiceAmountsSubjectToMinimum), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		// When the lines already reach the minimum the top-up is clamped to zero rather than going
		// negative.
		if(roundedAmt < 0) roundedAmt = 0;
		
		// The existing minimum line is looked up first; when none exists but the header has
		// invoice type 2 and this is not a new manual invoice, this branch is still taken and the
		// isEmpty check below leaves everything unchanged, so no minimum line is created for such
		// headers.
		if ((oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty())
			|| (invoiceHeader.getInvoiceType() == 2 && !newManualInvoice)) {		
			if(!(oneInvoiceLineVarious.isEmpty())) {
				invoiceLine = (InvoiceLine) oneInvoiceLineVarious.get(0);  
				invoiceLine.setInvoiceHeader(invoiceHeader);
				// Summing in double and wrapping afterwards means the comparison with the minimum
				// is exact on the double result; a tiny binary rounding difference counts as a
				// mismatch and triggers an update.
				BigDecimal calcAmmount = BigDecimal.valueOf(invoiceLine.getAmount() + invoiceAmountsSubjectToMinimum);
				
				if (calcAmmount.compareTo(BigDecimal.valueOf(minInvoiceAmountPerCustomer)) != 0) {
					// Case 2 adds the top-up to the existing amount instead of replacing it,
					// because that line itself counts toward the minimum.
					if(invoiceLine.isSubjectToMinimum() && (invoiceAmountsSubjectToMinimum - minInvoiceAmountPerCustomer) < invoiceLine.getAmount()) {
						//Case 2: Minimum amount was not reached by adding new lines, but the Special Charges is generated by this minimum amount row; therefore it must be included "extend"
						invoiceLine.setAmount(invoiceLine.getAmount() + roundedAmt);
						pdInvoiceLine.updateAmount(invoiceLine.getID(), invoiceLine.getAmount());
						//Mise a jour aussi en InvoiceCurrency
						if(currencies != null){
							// The line is reloaded after the amount update so the currency rows
							// are built from stored values; the header is set again because the
							// reload may replace it.
							pdInvoiceLine.load(invoiceLine);
							invoiceLine.setInvoiceHeader(invoiceHeader);
							//if any conversion currency is not null, store it
							for(int i = 0; i <= 2; i++){
								Currency currency = currencies.get(i);
								if(currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
								}
							}
						}
						//if the createonly invline is created in the current transaction,then we need to update amount to the already created entity
						if(invoiceHeader.getInvoiceLines().contains(invoiceLine)){
							((InvoiceLine)invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(roundedAmt);
						}
					} else if ((invoiceAmountsSubjectToMinimum >= minInvoiceAmountPerCustomer || invoiceAmountsSubjectToMinimum == 0) && !((invoiceHeader.getInvoiceType() == 2) || calledFromPDAonlyTOCreate)){
						//Case 3: Minimum amount was reached by adding new lines; therefore do not generate the Special Charge
						pdInvoiceLine.remove(invoiceLine.getID());
					} else {
						//Case 1: Minimum amount was not reached by new lines
						invoiceLine.setAmount(roundedAmt);
						pdInvoiceLine.updateAmount(invoiceLine.getID(), invoiceLine.getAmount());
						//Mise a jour aussi en InvoiceCurrency
						if(currencies != null){
							pdInvoiceLine.load(invoiceLine);
							invoiceLine.setInvoiceHeader(invoiceHeader);
							//if any conversion currency is not null, store it
							for(int i = 0; i <= 2; i++){
								Currency currency = currencies.get(i);
								if(currency != null) {
									boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
									createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
								}
							}
						}
						//if the createonly invline is created in the current transaction,then we need to update amount to the already created entity
						if(invoiceHeader.getInvoiceLines().contains(invoiceLine)){
							((InvoiceLine)invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(roundedAmt);
						}
					}
				}
			}			
		} else {
			// A new manual invoice always gets a minimum line when creation is allowed, even if
			// the lines already reach the minimum, in which case its amount is zero.
			if ((invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer || newManualInvoice) && alsoCreate) {
				//Minimum amount line doesn't exist yet; therefore create it
				invoiceLine = new InvoiceLineVarious();
				invoiceLine.fillDefaultValuesMinInvoiceAmount();
				invoiceLine.setCode("Min");
				int nextInvoiceLineNumber = getNextLineNumber(invoiceHeader.getID(), 17);
				invoiceLine.setLineNumber(nextInvoiceLineNumber);
				invoiceLine.setInvoiceHeader(invoiceHeader);
				invoiceLine.setAmount(roundedAmt);
				fillManualMinimumInvoiceAmountInvoiceLineInfo(invoiceLine, invoiceHeader.getInvoiceBusinessUnit());
				invoiceLine.setDescription(getInvLineDescription(17, invoiceHeader.getCustomer().getLanguage().getID(), session.getCurrentBusinessUnit().getPlant().getLanguage().getID()));
				calculateTaxGroupForVertex(invoiceLine);				
				//adjustmentReason: the last one found on the header's lines
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				ReasonCode reasonCode = null;
				while(it.hasNext()){
					InvoiceLine il = (InvoiceLine) it.next();
					if(il.getAdjustmentReason() != null) {
						reasonCode = il.getAdjustmentReason();
					}
				}
				invoiceLine.setAdjustmentReason(reasonCode);
				if(hasContractPO) {
					getPurchaseOrder(invoiceLine);
				}
				// The currency rows are written after createInfo so the line exists in storage,
				// but the ID is set on the object only afterwards.
				long id = pdInvoiceLine.createInfo(invoiceLine);
				//Mise a jour aussi en InvoiceCurrency	
				if(currencies != null){
					//if any conversion currency is not null, store it
					for(int i = 0; i <= 2; i++){
						Currency currency = currencies.get(i);
						if(currency != null){
							boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());
							createOrUpdateInvoiceLineCurrency(invoiceLine, true, currency, i, sameCurrency);
						}
					}
				}
				invoiceLine.setID(id);
				//The new line is added to the header's lines only when called from the PDA version
				if(calledFromPDAonlyTOCreate)
					invoiceHeader.getInvoiceLines().add(invoiceLine);
			}
		}
		// invoiceLine is null when nothing was found or created, which skips both tax updates.
		if(hasInvoiceLineTax && invoiceLine != null && invoiceLine.getInvoiceHeader().getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
			//Update amount and overamount for tax-lines of consolidated invoices when MIN_FAC is created
			createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLine);
		}
		if (updateTaxLines && invoiceLine != null && !calledFromPDAonlyTOCreate) createOrUpdateTaxGroupLines(invoiceLine, alsoCreate, true);		
	}
	
	private long updateTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType) throws ServerArchipelException {
		return updateTaxInvoiceLine(taxInvoiceLine, taxGroupCode, taxType, 0.0);
	}
	
	private long updateTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType, double taxAmountFromInvLineTax) throws ServerArchipelException {
		//index 0: over amount, index 1: adjusted amount
		double overAmount = (Double)pdInvoiceLine.getAmountForTax(taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode).get(0);
		double overAdjustedAmount = (Double)pdInvoiceLine.getAmountForTax(taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode).get(1);
		double overAmountTotal = overAmount+overAdjustedAmount;
		
		int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		double amount;
		if(hasInvoiceLineTax) {
			// With line-level tax the stored over-amount is the tax amount passed in, and only the
			// adjusted part is recomputed from the line percentage.
			double notRoundedAmount = taxAmountFromInvLineTax + overAdjustedAmount* taxInvoiceLine.getPercentage()/100;
			double notRoundedOverAmount = taxAmountFromInvLineTax;
			amount = roundTotalAmntInvoice == 3 ? 
					ABSNumberUtils.round(notRoundedAmount, 0) 
					: ABSNumberUtils.round(notRoundedAmount, decimals);						
			overAmount = roundTotalAmntInvoice == 3 ? 
					ABSNumberUtils.round(notRoundedOverAmount, 0) 
					: ABSNumberUtils.round(notRoundedOverAmount, decimals);
		} else {		
			amount = pdInvoiceLine.getRoundedAmount(taxInvoiceLine.getPercentage(), overAmountTotal, decimals);
			overAmount = pdInvoiceLine.getRoundedAmount(taxInvoiceLine.getPercentage(), overAmount, decimals);
		}
		return pdInvoiceLine.updateAmountForTaxInvoiceLine(taxInvoiceLine.getID(), amount, overAmount, overAmountTotal);
	}
	
	private InvoiceLineVarious getTaxInvoiceLine(String taxGroupCode, int taxType, long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 18, 9);
		// Tax type only narrows the lookup under a US tax definition; otherwise the first line
		// matching the code is returned regardless of type.
		if (isTaxDefinitionUS()) {
			sc.addCondition("taxType", 1, taxType, 9);
		}
		sc.addCondition("code", 1, taxGroupCode, 9);

		ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(sc);
		if (oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty()) {
			return (InvoiceLineVarious) oneInvoiceLineVarious.get(0);
		}
		return null;
	}

	
	private String getUSTaxLineDescription() {
		return "Tax";
	}
	
	
	public void updateTaxGroupLines(InvoiceLine invoiceLine) throws ServerArchipelException {
		createOrUpdateTaxGroupLines(invoiceLine, true, true);
	}
	
}
