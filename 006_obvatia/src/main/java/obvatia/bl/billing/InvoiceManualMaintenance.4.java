package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Manual maintenance of the special charge invoice lines of an invoice.
 */
@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

	private       PDInvoiceLine                         pdInvoiceLine;
    protected     PDCostCenterSpecialCharge             pdCostCenterSpecialCharge;

	protected     boolean                               hasContractPO;
	// Special charge that is applied to special charge invoice lines
	protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;

	private int roundTotalAmntInvoice;
	private boolean hasInvoiceLineTax = false;

	
	/**
	 * This method creates/updates all special charges that have a percentage indication and depends on the invoice amount
	 */
	public void updatePercentageSpecialChargeLines(InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, List<Currency> currencies, boolean priceSetAtClientLevel) throws ServerArchipelException{
		
		// Without a special charge line type for the plant, or without special charges on the
		// line, nothing is done.
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant() || (invoiceLine.getAllSpecialCharges()==null || invoiceLine.getAllSpecialCharges().isEmpty())) {
			return;
		}
		
		InvoiceHeader               	   invoiceHeader 		 = invoiceLine.getInvoiceHeader();

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// Check if the special charge that must be applied to a special charge line must be updated - assuming that the cost center uses specific special charges, of course
		boolean updateSpChargePerSpChargeLine = custSpChargeAppliedToSpChargeInvLine != null;

		// The special charge applied to a special charge was found and the cost center uses a specific special charge (if not cost center was given, that's ok)
		if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && updateSpChargePerSpChargeLine) {
			// The special charge applied to special charge lines is handled only when it is also
			// linked to the cost center of the invoice. When no cost center is given, it is
			// handled whenever the customer has it.
			updateSpChargePerSpChargeLine = pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID());
		}
		
		Double invoiceLineAmount = invoiceLine.getAmount();
		
		// Iterate over the special charges
		for(SpecialCharge specialCharge : invoiceLine.getAllSpecialCharges()){
			
			// The special charge used to define a special charge invoice line is not processed here
			if(updateSpChargePerSpChargeLine && specialCharge.getCode().equals(custSpChargeAppliedToSpChargeInvLine.getCode())) {
				continue;
			}
			if(invoiceLineAmount==null) {
				// Because of this order, the charge that is applied to special charge lines is
				// skipped even when the line amount is null. All other charges are skipped for a
				// null amount, so nothing is created or updated for them.
				continue; // It is important to keep this condition after the condition that takes care of the special charge applied to special charge invoice lines
			}
			GenericSpecialChargePrice 	   	   currentPrice = null;
			// check if there already exists an invoice line for that special charge 
			InvoiceLineVarious             invoiceLineSpecialCharge = pdInvoiceLine.getSpecialChargeInvoiceLine(specialCharge.getCode(), invoiceHeader.getID());
			if(invoiceLineSpecialCharge!=null){
				invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				// When no processing business unit is set, -1 is passed, the same value the short
				// overload passes for processBUid.
				long processBU = invoiceLine.getProcessingBusinessUnit() == null ? -1 : invoiceLine.getProcessingBusinessUnit().getID();
				pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(invoiceLineSpecialCharge, specialCharge, roundTotalAmntInvoice, currentPrice, processBU, false);
				createOrUpdateForCurrencies(currencies, invoiceHeader, invoiceLineSpecialCharge,false);

				// The invoice header is set on the line again after the currency updates, which
				// may have replaced it.
				if(currencies!=null) {
					invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
				}
			}else if(alsoCreate){
				// A new line is built only when no stored line exists for this charge code on the
				// invoice.
				invoiceLineSpecialCharge = new InvoiceLineVarious();
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, invoiceLineAmount, currentPrice,priceSetAtClientLevel);

				// If the special charge is applied to a special charge invoice line, update the invoice line special charges with it
				if(updateSpChargePerSpChargeLine){
					// A fresh list is used, so the line carries only the applied special charge
					// and nothing left over from fill.
					invoiceLineSpecialCharge.setAllSpecialCharges(new ArrayList<>());
					invoiceLineSpecialCharge.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
				}
				//		dont create special charge invoiceLine record with 0 value
				if(invoiceLineSpecialCharge.getAmount() != 0) {
					if(hasContractPO){
						this.getPurchaseOrder(invoiceLineSpecialCharge);
					}
					pdInvoiceLine.createInfo(invoiceLineSpecialCharge);
					createOrUpdateForCurrencies(currencies, invoiceHeader, invoiceLineSpecialCharge,true);
				}
			}

	        // When no line exists and alsoCreate is false, invoiceLineSpecialCharge is null here.
	        // It is still passed to the consolidated tax update.
	        if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpecialCharge);
			}

			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines && invoiceLineSpecialCharge!=null && invoiceLineSpecialCharge.getAmount()!=0) {
					updateTaxGroupLines(invoiceLineSpecialCharge);
				}
		}
		
	}

	private void createOrUpdateForCurrencies(List<Currency> currencies, InvoiceHeader invoiceHeader, InvoiceLineVarious invoiceLineSpecialCharge,boolean create) throws ServerArchipelException {
		if(currencies!=null) {
			// Reads indexes 0, 1 and 2 without a size check, so a non-null currencies list must
			// hold at least three entries. Null entries are allowed and skipped, and the index i
			// is passed on as the currency slot.
			for (int i =0; i <= 2; i++) {
				Currency currency = currencies.get(i);
				if(currency != null) {
					boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());

					createOrUpdateInvoiceLineVariousCurrency(invoiceLineSpecialCharge, create, currency, i, sameCurrency);
				}
			}
		}
	}

	public ArrayList getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException{
		
		ArrayList specialCharges = new ArrayList();
		
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
			return specialCharges;
		}
		
		// The empty list set above is kept only for an early return. From here on, the list is the
		// customer's own list, and any charge that is not linked to the invoice's cost center is
		// removed from it.
		specialCharges = invoiceHeader.getCustomer().getAllFANotDepOnInvAmtSpecialCharges();
		
		// Special processing for the special charge that defines a special charge invoice line - the company might define special charges per cost center
	    // We take then only the special charges that are defined for the client and the cost center of the invoice
	    if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge()) {
	    	CustomerSpecialCharge customerSpecialCharge = null;
	    	for(Iterator it = specialCharges.iterator(); it.hasNext();) { // Completely remove customer special charges that are not linked to the cost center
	    		customerSpecialCharge = (CustomerSpecialCharge)it.next();
	    		if(!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), customerSpecialCharge.getID())) {
	    			it.remove();
	    			continue;
	    		}
	    	}
	    }
		
		return specialCharges;
		
	}



	/**
	 * get all special charges for FA dependent and independent in added in invoice header
	 */
	public ArrayList getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges) {
		
		// This cast requires the customer to return an ArrayList. The removals below change that
		// returned list directly.
		ArrayList specialCharges = (ArrayList)invoiceHeader.getCustomer().getAllSpecialCharges();

		//get manual special charges from invoice header
		//if exist remove from specialCharges list
		if(specialCharges != null && removeManualSpecialCharges) {
			for(Iterator itSpecCharge = specialCharges.iterator(); itSpecCharge.hasNext();) {
				CustomerSpecialCharge customerSpecialCharge = (CustomerSpecialCharge)itSpecCharge.next();
				for(Iterator itInvoiceLine = invoiceHeader.getInvoiceLines().iterator(); itInvoiceLine.hasNext();) {
					InvoiceLine invoiceLine = (InvoiceLine)itInvoiceLine.next();
					// Invoice line type 16 marks manual special charge lines. A customer charge
					// whose code matches such a line, ignoring case, is dropped, so no second line
					// is made for it.
					if(invoiceLine.getInvoiceLineType().getID() == 16L && invoiceLine.getCode().equalsIgnoreCase(customerSpecialCharge.getCode())) {
						itSpecCharge.remove();
						break;
					}
				}
			}
		}
		return specialCharges;
	}
	
	/**
	 * This method creates the fixed amount special charge invoice lines that do not depend on the invoice amount,
	 * leaving out the special charges for every delivery note
	 * - updateTaxLines => if true it updates the tax group lines
	 */
	public void updateFixedAmountSpecialChargeLines(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean removeManualSpecialCharges) throws ServerArchipelException{		
		
		// alsoEveryDeliveryNote is false here, so charges that apply to every delivery note are
		// skipped.
		this.updateFixedAmountSpecialChargeLines(invoiceHeader, alsoCreate, updateTaxLines,specialChargePriceLists,false,removeManualSpecialCharges);

	}
	
	
	/**
	 * This method creates the fixed amount special charge invoice lines that do not depend on the invoice amount
	 * - updateTaxLines => if false it will not update the special charge invoice lines tax group lines
	 * alsoEveryDeliveryNote = false => the special charges for every delivery note are skipped
	 */
	public void updateFixedAmountSpecialChargeLines(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean alsoEveryDeliveryNote, boolean removeManualSpecialCharges) throws ServerArchipelException{

		ArrayList                      specialCharges				 = getAllFASpecialChargeNoManualSpecCharge(invoiceHeader, removeManualSpecialCharges);
		// A null list or an empty list means there are no lines to create.
		if(specialCharges==null || specialCharges.isEmpty()) return;

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// Check if the special charge that must be applied to a special charge line must be updated - assuming that the cost center uses specific special charges, of course
		boolean updateSpChargePerSpChargeLine = custSpChargeAppliedToSpChargeInvLine != null;

		// The special charge applied to a special charge was found and the cost center uses a specific special charge (if not cost center was given, that's ok)
		if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && updateSpChargePerSpChargeLine) {
			updateSpChargePerSpChargeLine = pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID());
		}

		InvoiceLineVarious               invoiceLineSpecialChargeFA = null;
		GenericSpecialChargePrice 	   	 currentPrice = null;
		
		for(Iterator it = specialCharges.iterator(); it.hasNext();){
			SpecialCharge specialCharge = (SpecialCharge)it.next();

			// If the special charge is the same as the one used to define the special charge invoice lines, skip it (it must be handled in the special charge invoice line)
			if(updateSpChargePerSpChargeLine && specialCharge.getCode().equals(custSpChargeAppliedToSpChargeInvLine.getCode())) {
				continue;
			}

			// Charges that depend on the invoice amount, and charges of frequency 9, are always
			// left out here. Frequency 6 charges are left out unless alsoEveryDeliveryNote is
			// true.
			if(specialCharge.dependsOnInvoiceAmount() 
					|| specialCharge.getFrequency() == 9
					|| (!alsoEveryDeliveryNote && specialCharge.getFrequency() == 6)) continue;
			
			//	If lines must not be created, skip the special charge
			if(!alsoCreate) continue;

			invoiceLineSpecialChargeFA = new InvoiceLineVarious();
										
			currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialChargeFA, specialCharge, invoiceHeader, null, currentPrice,false);

			// If the special charge is applied to a special charge invoice line, update the invoice line special charges with it
			if(updateSpChargePerSpChargeLine){
				invoiceLineSpecialChargeFA.setAllSpecialCharges(new ArrayList());
				invoiceLineSpecialChargeFA.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
			}
			//		dont create special charge invoiceLine record with 0 value
			if(invoiceLineSpecialChargeFA.getAmount() != 0) {
				if(hasContractPO){
					this.getPurchaseOrder(invoiceLineSpecialChargeFA);
				}
				
				pdInvoiceLine.createInfo(invoiceLineSpecialChargeFA);
			}
			
			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpecialChargeFA);
			}

			
			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines) {
				updateTaxGroupLines(invoiceLineSpecialChargeFA);
			}

			
		}
	}

	
	/**
	 * This method creates/updates the invoice lines for the special charge used to define a special charge invoice line
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, boolean isPartlyCredited) throws ServerArchipelException{
		
		// A processBUid of -1 means no processing business unit is given.
		updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, alsoCreate, updateTaxLines,specialChargePriceLists,-1,isPartlyCredited);
		
	}

	/**
	 * This method creates/updates the invoice lines for the special charge used to define a special charge invoice line
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists, long processBUid, boolean isPartlyCredited) throws ServerArchipelException{

		// If no special charge invoice line type is defined for the plant or there is no special charge to which apply the special charges, don't do anything 
		if(!this.isSpecialChargeInvoiceLineTypeDefinedForPlant() || spChargeAppliedToSpChargeInvLine==null) {
			return;
		}		

		// Get the special charge to apply to the special charge invoice lines for the customer of the invoice
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine =  getCustomerSpecificSpecialCharge(invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
		
		// Special processing for the special charge that defines a special charge invoice line - the company might define special charges per cost center
	    // We take then only the special charges that are defined for the client and the cost center of the invoice
	    if(invoiceHeader.getCostCenter()!=null && invoiceHeader.getCostCenter().isSpecificSpecialCharge() && custSpChargeAppliedToSpChargeInvLine!=null) {
			if(!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID(), custSpChargeAppliedToSpChargeInvLine.getID())) {
				// When the cost center uses specific special charges and is not linked to this
				// charge, the charge is treated as absent.
				custSpChargeAppliedToSpChargeInvLine =  null;
			}
	    }
		
		// If the customer does not have any special charge to apply to special charges, don't do anything
		if(custSpChargeAppliedToSpChargeInvLine==null) {
			return;
		}
		
		// Check if we already have invoice lines for this special charge
		InvoiceLineVarious invoiceLineSpChargeAppliedSpecialCharge = pdInvoiceLine.getSpecialChargeInvoiceLine(custSpChargeAppliedToSpChargeInvLine.getCode(), invoiceHeader.getID());
		if(invoiceLineSpChargeAppliedSpecialCharge!=null){
			invoiceLineSpChargeAppliedSpecialCharge.setInvoiceHeader(invoiceHeader);
		}else if(alsoCreate){
			invoiceLineSpChargeAppliedSpecialCharge = new InvoiceLineVarious();
			invoiceLineSpChargeAppliedSpecialCharge.setCostCenter(invoiceHeader.getCostCenter());
			GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			// The over amount is asked for with the code of the line that was just constructed,
			// before fill sets that line's fields from the charge.
			double overAmount = pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(), invoiceLineSpChargeAppliedSpecialCharge.getCode());
			fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpChargeAppliedSpecialCharge, custSpChargeAppliedToSpChargeInvLine, invoiceHeader, overAmount,currentPrice,false);
			
			if(hasContractPO){
				this.getPurchaseOrder(invoiceLineSpChargeAppliedSpecialCharge);
			}
			
			pdInvoiceLine.createInfo(invoiceLineSpChargeAppliedSpecialCharge);
		}
		
		// Update the special charge invoice line with the invoice line amount
		GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, custSpChargeAppliedToSpChargeInvLine, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
		pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(invoiceLineSpChargeAppliedSpecialCharge, custSpChargeAppliedToSpChargeInvLine, roundTotalAmntInvoice, currentPrice, processBUid,isPartlyCredited);

		// Create or update the cost center records for the special charge invoice line
		if(invoiceLineSpChargeAppliedSpecialCharge!=null && invoiceLineSpChargeAppliedSpecialCharge.getAmount()!=0) {
			// Cost center records are made only for lines that have a cost center and a non-zero
			// amount.
			if(invoiceLineSpChargeAppliedSpecialCharge.getCostCenter()!=null)
				this.createCostCenterRecords(invoiceLineSpChargeAppliedSpecialCharge);

			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpChargeAppliedSpecialCharge);
			}


			// Update the tax group lines for the special charge invoice line
			if(updateTaxLines){
				updateTaxGroupLines(invoiceLineSpChargeAppliedSpecialCharge);
			}
		}
		
	}
	
	
	/**
     * This method will update the special charge invoice lines that depend on the invoice amount
     * 
     * Invoice line existence criteria (a min or max amount of -999 means that it is not defined):
     * -If the min amount is defined => Invoice line needed only in case the amount > min amount
     * -If the max amount is defined => Invoice line needed only in case the amount < max amount
     * A missing line that is needed is created (if alsoCreate), an existing line that is not needed is removed.
	 */
	public void updateSpecialChargeInvoiceLineInvAmtDependent(InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, List<PriceListPerCustomer> specialChargePriceLists) throws ServerArchipelException{

		ArrayList                      allSpecialCharges		  = invoiceHeader.getCustomer().getAllFADepOnInvAmtSpecialCharges();
		if(!isSpecialChargeInvoiceLineTypeDefinedForPlant() || allSpecialCharges==null || allSpecialCharges.isEmpty()) return;
		
		// Sort the special charges relative to the special charge applied to special charge invoice lines
		Collections.sort(allSpecialCharges, new AbstractInvoiceGenerator_OldMechanism.MySpecialChargeComparator(spChargeAppliedToSpChargeInvLine));
		
		InvoiceLineVarious               invoiceLineSpChargeInvAmtDependent = null;

		SpecialCharge specialCharge = null;
		double overAmount = 0.0;
		
		boolean spChargeInvLineShouldExist;
		GenericSpecialChargePrice currentPrice = null;
		
		for(Iterator it = allSpecialCharges.iterator(); it.hasNext();){
			specialCharge                    = (SpecialCharge)it.next();
			overAmount                       = pdInvoiceLine.getOverAmountForInvAmtDependentSpecialCharge(invoiceHeader.getID(), specialCharge.getCode());
			spChargeInvLineShouldExist       = true;
							
			// Amount not above the min invoice amount: no special charge invoice line
			if(specialCharge.getMinInvoiceAmount()!=-999.0 && overAmount<=specialCharge.getMinInvoiceAmount()){
				spChargeInvLineShouldExist = false;
			}

			// Amount not below the max invoice amount: no special charge invoice line
			if(specialCharge.getMaxInvoiceAmount()!=-999.0 && specialCharge.getMaxInvoiceAmount()<=overAmount){
				spChargeInvLineShouldExist = false;
			}
			
			invoiceLineSpChargeInvAmtDependent = pdInvoiceLine.getSpecialChargeInvoiceLine(specialCharge.getCode(), invoiceHeader.getID());

			//If alsoCreate = false,  don't create the special charges invoice lines, nor update
			if(spChargeInvLineShouldExist && alsoCreate && invoiceLineSpChargeInvAmtDependent==null) {
				invoiceLineSpChargeInvAmtDependent = new InvoiceLineVarious();
				currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpChargeInvAmtDependent, specialCharge, invoiceHeader, overAmount,currentPrice,false);
				// The special charge is cleared after the fill, so the stored line does not carry
				// the charge object that fill may have set.
				invoiceLineSpChargeInvAmtDependent.setSpecialCharge(null);
				
				if(hasContractPO){
					this.getPurchaseOrder(invoiceLineSpChargeInvAmtDependent);
				}
				// The generated ID is kept on the line, so a later removal within the same run can
				// find it.
				invoiceLineSpChargeInvAmtDependent.setID(pdInvoiceLine.createInfo(invoiceLineSpChargeInvAmtDependent));

                // Update the tax group lines for the special charge invoice line
				if(updateTaxLines && invoiceLineSpChargeInvAmtDependent!=null) {
					updateTaxGroupLines(invoiceLineSpChargeInvAmtDependent);
				}

			}
			
			if(!spChargeInvLineShouldExist && invoiceLineSpChargeInvAmtDependent!=null) {
				// The line must no longer exist: remove it and update the tax group lines of its old cost center
					CostCenter oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLineSpChargeInvAmtDependent.getID());
					pdInvoiceLine.remove(invoiceLineSpChargeInvAmtDependent.getID());
					if (updateTaxLines && invoiceLineSpChargeInvAmtDependent.getTaxGroup()!=null && oldCostCenter!=null) {	
						invoiceLineSpChargeInvAmtDependent.setCostCenter(oldCostCenter);
						invoiceLineSpChargeInvAmtDependent.setInvoiceHeader(invoiceHeader);
						createOrUpdateTaxGroupLines(invoiceLineSpChargeInvAmtDependent, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, null);
					}
			}

			// This runs for every charge, including charges whose line was just removed, or that
			// have no line, in which case the value is null.
			if(hasInvoiceLineTax && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
				// Update the invoice line tax for consolidated invoices
				createOrUpdateInvoiceLineTaxForConsolidatedInv(invoiceLineSpChargeInvAmtDependent);
			}
		}
	}
	
}
