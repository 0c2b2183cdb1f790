package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
	private ABSResourceBundle res;
	private ProductService productService;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDReasonCode pdReasonCode;
	private PDBagTag pdBagTag;
	private PDStay pdStay;
	private boolean allowDuplicteCPL;
	private boolean isAllowDelvarWithoutRQA = true;
	private boolean isAllowDNLinesWithoutRQA = true;
	private boolean hasRelatedLoanBilling;
	private boolean isCustomerSMG;
	private int shortageOverdelivery;
	

	private void createPackingNoteLineDetails(PackingNoteLine packNoteLine, StandardDeliveryLine sdl, int dayNR) {
		ArrayList<StandardDeliveryAmntDetails> standardDeliveryAmtDetailsList = sdl.getAllAmountsDetails(dayNR);
		if(standardDeliveryAmtDetailsList != null && !standardDeliveryAmtDetailsList.isEmpty()) {
			ArrayList<PackingNoteLineDetails> pnldls = new ArrayList<>();
			int itemNRIndex = 0;
			for(StandardDeliveryAmntDetails stdAmtDet: standardDeliveryAmtDetailsList) {
	    		PackingNoteLineDetails pnld = new PackingNoteLineDetails();
	    		// The offset is looked up only once, on the first detail, and then applies to
	    		// every later detail of the same call; if the first item is not a duplicate, none
	    		// of them is shifted.
	    		if(allowDuplicteCPL && itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null) {
	    			itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(), stdAmtDet.getItemNumber());
	    		}
	    		// Without duplicate handling the item number is copied unchanged, so repeated
	    		// calls for the same line can append details with clashing item numbers.
	    		pnld.setItemNumber(stdAmtDet.getItemNumber() + itemNRIndex);
	    	    pnld.setQuantity(stdAmtDet.getQuantity());
	    	    pnld.setInstructions(stdAmtDet.getInstructions());
	    	    pnldls.add(pnld);
	    	}
			
			// Details are appended, never replaced, so each call for the same day adds to what
			// earlier calls left on the line.
			if(packNoteLine.getPackingNoteLineDetails() != null) {
				packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
			} else {
				packNoteLine.setPackingNoteLineDetails(pnldls);
			}
		}
	}

	private int isItemDuplicated(ArrayList<PackingNoteLineDetails> details, int itemNR) { 
		for (PackingNoteLineDetails pnlAmtDet : details) {
			if(pnlAmtDet.getItemNumber() == itemNR) {
				// When the item number already exists, the offset returned is the last detail's
				// item number, not a count. Example: existing items 1,2,3 and a new item 2 give
				// offset 3, so the new details become 5, 6, ...
				return details.get(details.size()-1).getItemNumber();
			}
		}
		return 0;
	}
	
	public static class MaxCartException extends RuntimeException {

		public MaxCartException(String message) {
			super(message);
		}
	}
	
	private static class MyLoadOptimizerComparator implements Comparator<PackingNoteLine>, Serializable {
		/*
		 * Packing Group 
		 * Packing Product Type
		 * Packing Sequence
		 * Max Cart Quantity DESC 
		 * Product Code ASC
		 */
		@Override
		public int compare(PackingNoteLine o1, PackingNoteLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = compareNumbers(prod1.getPackingGroup(), prod2.getPackingGroup());
			if (val != 0) return val;
			val = compareNumbers(prod1.getPackingProductType(), prod2.getPackingProductType());
			if (val != 0) return val;
			val = compareNumbers(o1.getPackingSequence(), o2.getPackingSequence());
			if (val != 0) return val;
			// Max cart quantity is negated after comparing, so larger carts sort first while every
			// other key is ascending.
			val = compareNumbers(prod1.getMaxCartQty(), prod2.getMaxCartQty());
			if (val != 0) return val*-1;
			// Product code is the last key; two lines of the same product with equal sequence
			// compare as equal.
			return prod1.getCode().compareTo(prod2.getCode());
		}
	};
	
	/**
	 * moves from the received packingnote the lines that should not be put in cart to a copy of it:
	 * lines without max cart quantity or without packing group, or with nothing to be delivered
	 */
	private PackingNote makePackingNoteNotonCart(PackingNote packNote) {
		PackingNote pn = (PackingNote)packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		// The copy shares the container list of the source note.
		pn.setAllPNContainers(packNote.getAllPNContainers());
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine)it.next();
			// Lines are taken from the source note while it is being iterated, so only the
			// iterator may remove them. A line is moved if it has no max cart quantity, no packing
			// group, or a to-be-delivered amount of zero or less.
			if (pnl.getProduct().getMaxCartQty()==0 ||
					pnl.getProduct().getPackingGroup()==0 || !(pnl.getToBeDeliveredAmount() > 0)) {
				// Moved lines lose their previous rejected and shortage no-charge counts.
				pnl.setNoChargePrevRejected(0);
				pnl.setNoChargePrevShortage(0);
				pn.getAllPackingNoteLines().add(pnl);
				it.remove();
			}
		}
		// if no lines were moved
		if (pn.getAllPackingNoteLines().isEmpty()) return null;
		return pn;
	}
	
	private boolean processRQAFixedDelivery(ProxyCallbackProgressListener pl, PackingNote packNote, 
			PackingNoteLine packNoteLine, int amount, ProductListPerDistributionPoint plpd, long delVarID) throws ServerArchipelException {
    	boolean rqaCreated = true;
    	// An adjustment is only needed when the fixed amount differs from the standard amount; its
    	// quantity is standard minus amount, e.g. 10 standard and 7 delivered give +3.
    	if (packNoteLine.getStandardAmount() - amount != 0) {
        	ReasonCode rc = pdReasonCode.getFixedDeliveryAdjustCircRC();
        	if (rc == null) {
        		// With no reason code set up, the delivered amounts are still recalculated below;
        		// only the adjustment is skipped and a warning is shown.
        		rqaCreated = false;
        		pl.setWarningMessage("\t" + res.getString("No_RQA_Created"));
        	} else {
    			RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
    			rentalQtyAdjustment.setProductListPerDistributionPoint(plpd);
    			rentalQtyAdjustment.setAdjustmentDate(packNote.getDeliveryDate());
    			rentalQtyAdjustment.setQuantity(packNoteLine.getStandardAmount() - amount);
    			rentalQtyAdjustment.setRemark("0");
    			rentalQtyAdjustment.setOrigin(0);
    			rentalQtyAdjustment.setSampleItem(true);
    			rentalQtyAdjustment.setReasonCode(rc);
    			rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
    			try {
    				// An existing matching adjustment gets this quantity added to it, otherwise a
    				// new one is created, so reruns add up instead of making duplicates.
    				long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
					if(rqaID > 0) {    						
						updateRQAForPNL(rentalQtyAdjustment, rqaID); 
					} else {
						rqaID = createRQAForPnl(rentalQtyAdjustment);
					}
    				packNoteLine.setRqaIDS(new ArrayList<>(Arrays.asList(rqaID)));
					rqaCreated = true;
    			}
    			catch(Exception e) {
    				// Errors are only logged and the method still returns true, so the caller
    				// cannot tell that no adjustment was stored.
    				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    			}
        	}
    	}    	    	    	

		// Manual amounts are counted only for customers with related loan billing; in both cases
		// the shortage or overdelivery value is added on top.
		if(hasRelatedLoanBilling && packNoteLine.getManualAmount() > 0) {
			packNoteLine.setToBeDeliveredAmount(
	    			packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery);
	    	packNoteLine.setDeliveredAmount(
	    			packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery); 
		} else {
	    	packNoteLine.setToBeDeliveredAmount(
	    			packNoteLine.getStandardAmount() + shortageOverdelivery);
	    	packNoteLine.setDeliveredAmount(
	    			packNoteLine.getStandardAmount() + shortageOverdelivery); 
		}
    	if (packNoteLine.getStandardAmount() == 0 && packNoteLine.getToBeDeliveredAmount() == 0) {
    		packNoteLine.setVariationAmount(0);
    	}
		return rqaCreated;    	
	}

	private void updateRQAForPNL(RentalQuantityAdjustment rentalQtyAdjustment, long rqaID)
			throws ServerArchipelException {
		int quantity = rentalQtyAdjustment.getQuantity();
		rentalQtyAdjustment.setID(rqaID);
		pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
		// The new quantity is added to the stored one, e.g. stored 4 plus new 3 saves 7.
		rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
		pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
	}

	private long createRQAForPnl(RentalQuantityAdjustment rentalQtyAdjustment) throws ServerArchipelException {
		DeliveryVariations deliveryVariations = rentalQtyAdjustment.getDeliveryVariation();
		// A negative ID marks a variation that was never stored, so the link is dropped before
		// create.
		if(deliveryVariations != null && deliveryVariations.getID() < 0) {
			rentalQtyAdjustment.setDeliveryVariation(null);
		}
		long rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		// Autosoil for the product list entry is refreshed after every new adjustment.
		productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
		return rqaID;
	}

	private void createExtraBagsBT(ArrayList<PackingNote> packingNotePerCust, long processBUId) throws ServerArchipelException{
		int noRegularBags = 0;
		PackingNote lastGeneratedPN = new PackingNote();
		long lastPNId = 0;
		long noExtraBags = 0;
		if(packingNotePerCust != null && !packingNotePerCust.isEmpty()) {
			for(PackingNote pn: packingNotePerCust) {
				noRegularBags++;
				// The note with the highest ID is taken as the last generated one and carries all
				// extra bag tags.
				if(lastPNId < pn.getID()) {
					lastPNId = pn.getID();
					lastGeneratedPN = pn;
				}
				noExtraBags += pdPackingNoteLine.getExtraBagsQty(pn.getID());
			}
			
			try {
				// Extra bags are the sum of each note's line extras plus a count that depends on
				// the number of notes.
				noExtraBags += pdPackingNote.getNumberOfExtraBags(processBUId, noRegularBags);
				long stayID = pdStay.getStayID(6, 10);
				pdPackingNote.loadInfo(lastGeneratedPN);
				for(int i = 1; i <= noExtraBags; i++) {
					BagTag bagTag = new BagTag();
					// Every extra bag gets the same primary ID, the note number followed by a
					// percent sign.
					bagTag.setPrimaryID(lastGeneratedPN.getNoteNumber() + "%");
					bagTag.setDistributionPoint(lastGeneratedPN.getDistributionPoint());
					bagTag.setPackingNote(lastGeneratedPN);
					bagTag.setStay(new Stay(stayID));
					bagTag.setStatus(0);
					bagTag.setUnexpected(false);
					bagTag.setExtraBag(true);
					bagTag.setPriority(0);
					bagTag.setDeliveryDate(lastGeneratedPN.getDeliveryDate());
					pdBagTag.create(bagTag);
				}
			} catch(Exception e) {
				// A failure can stop partway, leaving the bags created so far in place.
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public void updateProcessedDVNotOnPN(ArrayList idArray) throws ServerArchipelException {
		// Null or empty input does nothing.
		if(idArray == null || idArray.isEmpty()) return;
		pdDeliveryVariations.updateProcessedDVNotOnPN(idArray);
	}
	
	
	private int calculateHeavyAndCleanAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		
		return processedDelVars.stream()
				.filter((delVar) -> isSoilCountHeavyOrCleanReturn(delVar))
				.mapToInt(delVar -> delVar.getAmount())
				.sum();
	}

	private boolean isSoilCountHeavyOrCleanReturn(DeliveryVariations delVar) {
		// Only origin 1 variations with soil count subtype 4 or 5 count toward this sum.
		return delVar.getOrigin() == 1 && 
				(delVar.getSoilCountSubType() == 4 || 
						delVar.getSoilCountSubType() == 5);
	}


	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {

		private boolean hasRelatedLoanBilling;

		public MyProcessDeliveryVariationsComparator(boolean hasRelatedLoanBilling) {
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}

		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			// Mixed signs sort first: a negative amount goes before a positive one. The product
			// test is zero when either amount is zero, so zero amounts fall through to the later
			// rules; very large amounts can overflow the int product and flip the sign test.
			if (dv1.getAmount() * dv2.getAmount() < 0) {
				return dv1.getAmount() < 0 && dv2.getAmount() > 0 ? -1 : 1;
			} else if(hasRelatedLoanBilling && dv1.getOrigin() != dv2.getOrigin()
					&& (dv1.getOrigin() == 3
						&& (dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
						|| dv1.getReasonCode() == null)
					|| dv2.getOrigin() == 3
						&& (dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 11
						|| dv2.getReasonCode() == null))) {
				// origin 3 without reason code trigger 11 comes first
				return dv1.getOrigin() == 3
						&& (dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
						|| dv1.getReasonCode() == null) ? -1 : 1;
			} else if (dv1.isUpdateRentQty() != dv2.isUpdateRentQty()) {
				// Variations that update the rent quantity come first; then those with an end date
				// go before open-ended ones.
				return dv1.isUpdateRentQty() ? -1 : 1;
			} else if (dv1.getEndDate() == null && dv2.getEndDate() != null) {
				return 1;
			} else if (dv1.getEndDate() != null && dv2.getEndDate() == null) {
				return -1;
			} else if(!dv1.getDeliveryDate().equals(dv2.getDeliveryDate())) {
				return dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() != null) {
				return 1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() == null) {
				return -1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() != null && !dv1.getAdjustmentReason().getCode().equals(dv2.getAdjustmentReason().getCode())) {
				return dv1.getAdjustmentReason().getCode().compareTo(dv2.getAdjustmentReason().getCode());
			} else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType()){
				// Subtype 3 goes first, then 2; for other differing subtypes the amount decides.
				if(dv1.getSoilCountSubType() == 3 ) return -1;
				if(dv2.getSoilCountSubType() == 3 ) return 1;
				if(dv1.getSoilCountSubType() == 2 ) return -1;
				if(dv2.getSoilCountSubType() == 2 ) return 1;
			}
			// Final tie-break sorts larger amounts first but never returns 0, so two equal
			// variations compare as -1 both ways; this breaks the Comparator contract and a strict
			// sort may throw on such input.
			return (dv1.getAmount() >= dv2.getAmount()) ? -1 : 1;
		}
	
	}

	public static class LoadOptimizerDeliveryVariationsComparator implements java.util.Comparator, Serializable {

		public int compare(Object o1, Object o2) {

			DeliveryVariations dv1 = (DeliveryVariations) o1;
			DeliveryVariations dv2 = (DeliveryVariations) o2;
			// A null on either side counts as equal to anything, which leaves nulls wherever the
			// sort happens to place them.
			if (dv1 == null || dv2 == null) return 0;
			
			
			// soil count sub type 3 first
			if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv1.getSoilCountSubType() == 3)
				return -1;
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv2.getSoilCountSubType() == 3)
				return 1;

            // then soil count sub type 2
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv1.getSoilCountSubType() == 2)
				return -1;
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv2.getSoilCountSubType() == 2)
				return 1;
			
			else if (dv1.getSoilCountSubType() == dv2.getSoilCountSubType() 
					&& (dv1.getSoilCountSubType() == 2 ||
					dv1.getSoilCountSubType() == 3))
				return ABSNumberUtils.compareIntegers(dv1.getAmount(), dv2.getAmount());
			
			
			// different sign
			else if(dv1.getAmount() * dv2.getAmount()<=0) {
				// -x +x
				if(dv1.getAmount() < 0 && dv2.getAmount() >= 0)  return -1;
				// +x -x
				else if(dv2.getAmount() < 0 && dv1.getAmount() >= 0)  return 1;
			}
			
			// reason code with inventory trigger 11
			if (dv1.getReasonCode() != null && !dv1.getReasonCode().equals(dv2.getReasonCode())
					&& dv1.getReasonCode().getInventoryTrigger() == 11) {
				// Returns 0 against an origin 1 variation even though the two differ, so ordering
				// among trigger 11 and origin 1 entries is not transitive and depends on input
				// order.
				if (dv2.getOrigin() == 1)
					return 0;
				else
					return -1;
			}
			else if (dv2.getReasonCode() != null && !dv2.getReasonCode().equals(dv1.getReasonCode())
					&& dv2.getReasonCode().getInventoryTrigger() == 11) {
				if (dv1.getOrigin() == 1)
					return 0;
				else
					return 1;
			}
			// different origin, origin 1 first
			else if(dv1.getOrigin() != dv2.getOrigin()) {
				if (dv1.getOrigin() == 1)
					return -1;
				else if (dv2.getOrigin() == 1)
					return 1;
			}


			return 0;
		}
	}
	
	
	private boolean isOutstandingAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return false;
		return processedDelVars.stream().anyMatch((delVar) -> delVar.isOutstanding());
	}
	
	private int getRQA(PackingNoteLine packingNoteLine, PackingNote packingNote) throws ServerArchipelException {
		// Checks run only for SMG customers when variations and lines without an adjustment are
		// both disallowed; otherwise 0 is returned.
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA || !isCustomerSMG 
				|| packingNoteLine == null || packingNote == null) return 0;
		final DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
		dtoRentAmountPLPCCustomerInput.setCustomerID(packingNote.getCustomer().getID());
		dtoRentAmountPLPCCustomerInput.setProductID(packingNoteLine.getProduct().getID());
		dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(packingNoteLine.getSizeDefinition().getID());
		dtoRentAmountPLPCCustomerInput.setFinishingMethodID(packingNoteLine.getFinishingMethod().getID());		
		dtoRentAmountPLPCCustomerInput.setDate(packingNote.getDeliveryDate());
		dtoRentAmountPLPCCustomerInput.setDistributionPointID(packingNote.getDistributionPoint().getID());
		dtoRentAmountPLPCCustomerInput.setOrigin(0);
		dtoRentAmountPLPCCustomerInput.setNoLoan(false);
		dtoRentAmountPLPCCustomerInput.setCheckSampleItem(false);
		dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
		return pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
	}
	
	private void checkAndProcessStandReductionForPNL(ProxyCallbackProgressListener proxyPL, PackingNoteLine packingNoteLine,
				PackingNote packingNote, int previousRQA) throws ServerArchipelException {
			if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA || !isCustomerSMG
					|| packingNoteLine == null || packingNote == null) return;
			// Only a line that had a positive rent amount before can be reset; the amount is then
			// recalculated with the same inputs plus the extra calculation flags turned off.
			if(previousRQA > 0) {
				final DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
				dtoRentAmountPLPCCustomerInput.setCustomerID(packingNote.getCustomer().getID());
				dtoRentAmountPLPCCustomerInput.setProductID(packingNoteLine.getProduct().getID());
				dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(packingNoteLine.getSizeDefinition().getID());
				dtoRentAmountPLPCCustomerInput.setFinishingMethodID(packingNoteLine.getFinishingMethod().getID());
				dtoRentAmountPLPCCustomerInput.setDate(packingNote.getDeliveryDate());
				dtoRentAmountPLPCCustomerInput.setDistributionPointID(packingNote.getDistributionPoint().getID());
				dtoRentAmountPLPCCustomerInput.setOrigin(0);
				dtoRentAmountPLPCCustomerInput.setNoLoan(false);
				dtoRentAmountPLPCCustomerInput.setCheckSampleItem(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMBYO(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMaterialLoss(false);

				int currentRQA = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
				// When the rent amount has dropped to zero or below while items are still due, the
				// line is zeroed and an error is reported instead of delivering.
				if(currentRQA <= 0 && (packingNoteLine.getDeliveredAmount() > 0 || packingNoteLine.getToBeDeliveredAmount() > 0)) {
					proxyPL.setErrorMessage(
							res.getString(
									"msgCircInvBecomesZero")
									+ " " + res.getString("msgProductCode") + " "
									+ packingNoteLine.getProduct().getCode()
									+ ", " + res.getString("msgSizeCode") + " "
									+ packingNoteLine.getSizeDefinition().getCode()
									+ ", " + res.getString(
											"msgFinMethod")
									+ " "
									+ packingNoteLine.getFinishingMethod().getCode() + "\n"
									+ res.getString("msgNoItemsDelivered"));
					packingNoteLine.setToBeDeliveredAmount(0);
					packingNoteLine.setDeliveredAmount(0);
					packingNoteLine.setStandardAmount(0);
					packingNoteLine.setVariationAmount(0);
				}
			}
		}
	
}
