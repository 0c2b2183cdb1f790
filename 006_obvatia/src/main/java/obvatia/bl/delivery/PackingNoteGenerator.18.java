package obvatia.bl.delivery;
import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, because the generator keeps per-run state in
 * its fields.
 */
@Scope("prototype")
@Service
public class PackingNoteGenerator implements MethodObject {

	private Session session = ServerSessionMgr.getCurrentSession();

	private ProductService productService;
	private PDDistributionPoint pdDistributionPoint;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDPlantProductSettings pdPlantProductSettings;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	private boolean hasFillPercentage;
	private boolean hasRelatedLoanBilling;
	private boolean isCustomerLLG;
	private int shortageOverdelivery;
	private int deliverSoilAbuseQuantity;


	private void computeRentalQuantityAdjustments(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ArrayList<DeliveryVariations> soilCountDelVars, long plpdpID, boolean rentalqtyadjsplitup) throws ServerArchipelException {
		/**
		 * we need to:
		 * -combine the positive soil counts qty in a list to be compared
		 * -combine the negative dv's in a list to be compared
		 * -handle the rental quantity adjustments
		 */
		int scIdx = 0;
		int dvIdx = 0;
		int scQty = 0;
		int dvQty = 0;
		int mQty = 0;
		int alReadyProcessedQuantities=0;
		boolean soilRead = false;
		boolean dvRead = false;
		DeliveryVariations soilCountDelVar = null;
		DeliveryVariations dv = null;
		//only positive soil counts are listed, negative ones are summed up
		ArrayList<DeliveryVariations> onlyPozitiveDelVars = new ArrayList<>();
		int soilnegative = 0;
		for (DeliveryVariations delVar : soilCountDelVars) {
			if (delVar.getAmount() < 0) {
				soilnegative += delVar.getAmount();
			} else {
				onlyPozitiveDelVars.add(delVar);
			}
		}

		//put the delivery variations useable in a list
		ArrayList<DeliveryVariations> delVarsForUpdRQA = new ArrayList<>();
		for (DeliveryVariations d : processedDelVars) {
			// Only soil-count variations (origin 1) and stored negative rent updates not added to
			// an existing packing note take part in adjustments.
			if ((d.getOrigin() != 1) && !(d.isUpdateRentQty() && d.getAmount() < 0 && !d.isAddToExistingPN())) {
				continue;
			}
			delVarsForUpdRQA.add(d);
		}

		//switch onlyPozitive with those
		soilCountDelVars = onlyPozitiveDelVars;
		// Merges positive soil counts with usable delivery variations, two cursors at once. The
		// loop ends as soon as either list is used up, and any leftover quantity on the other side
		// gets no adjustment.
		while (scIdx < soilCountDelVars.size() && dvIdx < delVarsForUpdRQA.size()) {
			if (!soilRead) {
				//read next soil count
				soilCountDelVar = soilCountDelVars.get(scIdx);
				scQty = soilCountDelVar.getAmount();
				soilRead = true;

				// While soil counts stay negative, each positive count first pays down the
				// accumulated negative sum. Example: negatives of -5 and a count of 3 give
				// soilnegative -2 and scQty -2.
				if (soilnegative < 0) {
					soilnegative += scQty;
					scQty = soilnegative;
				}

				// If the running sum is still negative and more counts follow, this count is used
				// up against the negatives and the next one is read. The last count goes through
				// even while the sum is negative.
				if (soilnegative < 0 && scIdx < soilCountDelVars.size() - 1) {
					continue;
				}
			}

			if (!dvRead) {
				dv = delVarsForUpdRQA.get(dvIdx);

				// Skips variations that do not update rent quantity, are not yet stored (ID <= 0)
				// or, with related loan billing, are not negative. If the first variation
				// qualifies the loop is never entered. dv is only replaced when the soil count
				// matches product, size and finishing method of the current dv, so a non-matching
				// dv can stay selected while the index moves on.
				while ((!dv.isUpdateRentQty() || dv.getID() <= 0 || hasRelatedLoanBilling && dv.getAmount()>=0) && dvIdx < delVarsForUpdRQA.size()) {
					dvIdx++;
					//try to match the same lines
					if (dvIdx < delVarsForUpdRQA.size() && soilCountDelVar.getProduct().getID()==dv.getProduct().getID() && soilCountDelVar.getSizeDefinition().getID()==dv.getSizeDefinition().getID() && soilCountDelVar.getFinishingMethod().getID()==dv.getFinishingMethod().getID()) {
						dv = delVarsForUpdRQA.get(dvIdx);
					}
				}
				// Reaching the end while skipping ends the whole computation, even if soil counts
				// remain.
				if (dvIdx == delVarsForUpdRQA.size()) {
					return; //all dels vars processed
				}
				dvRead = true;
				dvQty = dv.getAmount();
			}

			// Both quantities are compared as negatives: mQty is the smaller reduction. Example:
			// dvQty -4 and scQty 6 give mQty -4; dvQty -8 and scQty 6 give mQty -6.
			if (dvQty >= -scQty) {
				mQty = dvQty;
			} else {
				mQty = -scQty;
			}

			boolean dvAdjustmentLLG = isCustomerLLG && dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 2;
			boolean isAdjustmentReasonSampleIssue = dv.getAdjustmentReason() != null && dv.getAdjustmentReason().isSampleIssue();
			Date soilCountDate = soilCountDelVar.getOrigin() == 3 ? soilCountDelVar.getDeliveryDate() : soilCountDelVar.getSoilCountDate();
			createRentalQuantityAdjustment(plpdpID, mQty, dv, isAdjustmentReasonSampleIssue, soilCountDate,packNoteLine, dvAdjustmentLLG ? packNote.getDeliveryDate() : dv.getDeliveryDate(), dv.getDeliveryDate(), rentalqtyadjsplitup, false,alReadyProcessedQuantities);
			// The running total is passed to later calls so a loan adjustment already reduced in
			// this pass is not capped against the same quantity twice.
			alReadyProcessedQuantities+=mQty;//next occurrences shall not count this qty again
			// When the soil count is fully used, the next one is read. Otherwise the remainder is
			// carried forward, for example 6 + (-4) leaves 2.
			if (mQty == -scQty) {
				scIdx++;
				soilRead = false;
			} else {
				scQty += mQty;
			}

			// In the same way, a variation used only partly keeps its remainder for the next soil
			// count.
			if (mQty == dvQty) {
				dvIdx++;
				dvRead = false;
			} else {
				dvQty = dvQty - mQty;
			}
		}
	}

	private void createRentalQuantityAdjustment(long plpdpID, int quantity, DeliveryVariations deliveryVariation, boolean sampleItem, Date soilCountDate, PackingNoteLine packNoteLine, Date deliveryDate, Date originalDeliveryDate, boolean rentalqtyadjsplitup, boolean phaseInLinenORS,int alReadyProcessedQuantities) throws ServerArchipelException {
		// A zero quantity creates nothing and adds no ID to the line.
		if (quantity == 0) {
			return;
		}
		Date currentDate = Date.valueOf(LocalDate.now());

		Date adjustmentDate = calculateAdjustmentDate(deliveryVariation.getAdjustmentReason(), deliveryVariation.getChargeStartDate(), soilCountDate, deliveryVariation.getOrigin(), deliveryDate, rentalqtyadjsplitup, currentDate);

		// Origin 2 marks adjustments whose reason has inventory trigger 3. All others use origin
		// 0.
		int rqaOrigin = (deliveryVariation.getAdjustmentReason() == null || deliveryVariation.getAdjustmentReason().getInventoryTrigger() != 3) ? 0 : 2;

		RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
		rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
		rentalQtyAdjustment.setAdjustmentDate(phaseInLinenORS ? deliveryDate : adjustmentDate);
		rentalQtyAdjustment.setQuantity(quantity);
		rentalQtyAdjustment.setReasonCode(deliveryVariation.getAdjustmentReason());
		rentalQtyAdjustment.setRemark(deliveryVariation.getReference());
		rentalQtyAdjustment.setOrigin(rqaOrigin);
		rentalQtyAdjustment.setDeliveryVariation(deliveryVariation);
		rentalQtyAdjustment.setSampleItem(sampleItem);

		// An existing adjustment with the same key is merged into, not duplicated.
		long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
		int totalLoanRQAs = 0;
		// For origin 2 adjustments the current loan rent amount for this customer, product, size
		// and finishing method is read. It is used to keep the loan total from going below zero.
		if (rentalQtyAdjustment.getOrigin() == 2) {
			pdProductListPerDistributionPoint.loadInfo(rentalQtyAdjustment.getProductListPerDistributionPoint());
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();

			dtoRentAmountPLPCCustomerInput.setCustomerID(customerID);
			dtoRentAmountPLPCCustomerInput.setProductID(rentalQtyAdjustment.getProductListPerDistributionPoint().getProduct().getID());
			dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(rentalQtyAdjustment.getProductListPerDistributionPoint().getSizeDefinition().getID());
			dtoRentAmountPLPCCustomerInput.setFinishingMethodID(rentalQtyAdjustment.getProductListPerDistributionPoint().getFinishingMethod().getID());
			Date rqaDate = ABSDateUtils.getMaxDateAcceptNull(deliveryVariation.getChargeStartDate()!=null?deliveryVariation.getChargeStartDate():originalDeliveryDate,adjustmentDate);
			dtoRentAmountPLPCCustomerInput.setDate(rentalqtyadjsplitup ? currentDate : rqaDate);
			dtoRentAmountPLPCCustomerInput.setDistributionPointID(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			dtoRentAmountPLPCCustomerInput.setOrigin(2);
			dtoRentAmountPLPCCustomerInput.setNoLoan(false);
			dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
			totalLoanRQAs = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
		}

		if (rqaID > 0) {
			rentalQtyAdjustment.setID(rqaID);
			pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
			rentalQtyAdjustment.setDeliveryVariation(deliveryVariation);
			rentalQtyAdjustment.setRemark(deliveryVariation.getReference());
			// The merged negative quantity is capped so the loan total stays at zero. The quantity
			// before capping is appended to the remark after a ";".
			if (rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity()-alReadyProcessedQuantities < 0) {
				rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity());
				rentalQtyAdjustment.setQuantity(rentalQtyAdjustment.getQuantity() + totalLoanRQAs * -1);
			} else {
				rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
			}
			pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
		} else {
			// A new origin 2 adjustment may not reduce more than the current loan total. Here the
			// quantity becomes exactly minus that total. A total of 0 skips the cap.
			if (totalLoanRQAs != 0 && rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity() < 0) {
				rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity());
				rentalQtyAdjustment.setQuantity(totalLoanRQAs * -1);
			}
			rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		}
		productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
		// The line's list of adjustment IDs is created on first use, so several calls can append
		// to it.
		if (packNoteLine.getRqaIDS() == null) {
			packNoteLine.setRqaIDS(new ArrayList<>());
		}
		packNoteLine.getRqaIDS().add(rqaID);
	}

	private Date calculateAdjustmentDate(ReasonCode reasonCode, Date chargeStartDate, Date soilCountDate, int origin, Date deliveryDate, boolean rentalqtyadjsplitup, Date currentDate) {
		//without a charge start date the adjustment date is the soil count date (or the current date),
		//for origin 3 or an LLG adjustment it is the delivery date
		Date adjustmentDate = null;
		boolean dvAdjustmentLLG = isCustomerLLG && reasonCode != null && reasonCode.getInventoryTrigger() == 2;
		// Split-up adjustments are always dated today. Otherwise a charge start date acts as a
		// lower bound on the soil count date or today, taken through the null-accepting max.
		if (rentalqtyadjsplitup) {
			adjustmentDate = currentDate;
		} else if (chargeStartDate == null) {
			if (origin != 3 && !dvAdjustmentLLG) {
				if (soilCountDate == null) {
					adjustmentDate = currentDate;
				} else {
					adjustmentDate = soilCountDate;
				}
			} else {
				adjustmentDate = deliveryDate;
			}
		} else {
			if (soilCountDate == null) {
				adjustmentDate = ABSDateUtils.getMaxDateAcceptNull(currentDate, chargeStartDate);
			} else {
				adjustmentDate = ABSDateUtils.getMaxDateAcceptNull(soilCountDate, chargeStartDate);
			}
		}
		return adjustmentDate;
	}


	private boolean calculateStdAmounts(PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory, Date deliveryDate, Department department, ArrayList<HelperDay> helperDates, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc) throws ServerArchipelException {
		// Without a delivery scheme the standard amount is 0, and the method still reports
		// success.
		if (stdDelHistory.getDeliveryScheme() == null) {
			packNoteLine.setStandardAmount(0);
			return true;
		}

		int dayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);
		// Definition 1 takes the amount for the delivery weekday only. Any other value sums the
		// amounts of all helper days.
		if (department.getCustomer().getStandardQtyDefinition() == 1) {
            // calculated from single day
            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
            //holiday usage factor
            if (includeHolidayUsageFactor) {
				// Factors are percentages rounded up. Example: 7 at factor 50 gives 3.5, which
				// becomes 4.
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
			}

            //occupancy
            if (stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * department.getOccupancy() / 100);
			}

			// plpc is dereferenced here, so the later null checks on plpc cannot protect this
			// path.
			boolean isProductSetUpAsBM6 = plpc.getBillingMethod() == 6;
            //fill percentage
            if (hasFillPercentage && !isProductSetUpAsBM6) {
				// Fill percentage comes from the specific value, then the plant product settings,
				// then defaults to 100, leaving the amount unchanged. A failed lookup is only
				// logged and the next fallback is used.
				long fillPercentage = 100;
				if (plpc != null && plpc.getSpecificFillPercentage() != null) {
					fillPercentage = plpc.getSpecificFillPercentage();
				} else {
					PlantProductSettings pps = null;
					if (plpc != null) {
						try {
							pps = pdPlantProductSettings.getUnique(session.getCurrentBusinessUnit().getPlant().getID(), plpc.getProduct().getID());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
						}
					}
					if (pps != null && pps.getFillPercentage() != null) {
						fillPercentage = pps.getFillPercentage();
					}
				}
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * fillPercentage / 100);
			}
			packNoteLine.setStandardAmount(stdDelAmount);
		} else {
			// calculated from more days
            int totalAmount = 0;
            int stdDelAmount;
            for (HelperDay hd : helperDates) {
				//the standard amount is accumulated over all days
				stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSDateUtils.getABSDayOfWeek(hd.date));
                //holiday usage factor
                if (hd.closeStatus == 2) {
					stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
				}
                //do not deliver
                if (hd.closeStatus == 1){
					stdDelAmount = 0;
				}
                // The requested holiday factor applies only to the delivery day itself, and only
                // when that day is open (status 0).
                if (includeHolidayUsageFactor && ABSDateUtils.compareSQLDates(deliveryDate, hd.date) == 0 && hd.closeStatus == 0) {
					stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
				}

                totalAmount += stdDelAmount;
            }

			// Occupancy is applied once to the sum, not per day. Fill percentage is not applied in
			// this branch.
			if (stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
				totalAmount = (int) ABSNumberUtils.roundUp((double) totalAmount * department.getOccupancy() / 100);
			}
			packNoteLine.setStandardAmount(totalAmount);
		}
		return true;
	}

	/**
	 * A weekday with no entry, or no entries at all, counts as 0.
	 */
	private int getStdAmountPerDay(List<AmountPerDay> amountsPerDay, int dayNo) {
		if (amountsPerDay == null || amountsPerDay.isEmpty()) {
			return 0;
		}
		for (AmountPerDay amountPerDay : amountsPerDay) {
			if (amountPerDay.getDayNumber() == dayNo) {
				return amountPerDay.getAmount();
			}
		}
		return 0;
	}

	/**
	 * A weekday counts as delivered when it has any entry, even one with amount 0.
	 */
	private boolean isSDLDelivered(List<AmountPerDay> amountsPerDay, int dayNo) {
		if (amountsPerDay == null || amountsPerDay.isEmpty()) {
			return false;
		}
		for (AmountPerDay amountPerDay : amountsPerDay) {
			if (amountPerDay.getDayNumber() == dayNo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the replacement, shortage and rejected amounts of the line from the
	 * delivery variations still to process and marks those as processed.
	 */
	private ArrayList<DeliveryVariations> calculateReplaceShortageRejectedAmount(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars, boolean delAmountFixedDelAdjustCirc) {
		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
		if (toProcessDelVars == null || toProcessDelVars.isEmpty()) {
			return processedDelVars;
		}
		int deliverSoilLossQuantity = 0;
		try {
			// If the setting cannot be read, it falls back to 0, so replacement loss is then
			// always delivered.
			deliverSoilLossQuantity = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERSOILLOSSQUANTITY");
		} catch (ServerArchipelException e) {
			deliverSoilLossQuantity = 0;
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();

		int replaceAmount = 0;
		int shortageAmount = 0;
		int rejectedAmount = 0;
		int replaceLossAmount = 0;

		DeliveryVariations delVar;
		for (Iterator it = toProcessDelVars.iterator(); it.hasNext();) {
			delVar = (DeliveryVariations) it.next();
			// Only replacements (origin 7), shortages and rejections (subtypes 2 and 3) are
			// handled. With delAmountFixedDelAdjustCirc, origin 5 variations that do not update
			// rent quantity are handled as well.
			if ((delVar.getOrigin() != 7 && delVar.getSoilCountSubType() != 2
							&& delVar.getSoilCountSubType() != 3)
					&&
					(!delAmountFixedDelAdjustCirc || delVar.getOrigin() != 5
							|| delVar.isUpdateRentQty())
			) {
				continue;
			}
			if (delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && delVar.getFinishingMethod().equals(finishingMethod)) {

				// An origin 7 variation with subtype 0 is counted as a replacement. The else-if
				// chain below can add the same amount again as a shortage or overdelivery only for
				// other subtypes.
				if (delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 0) {
					replaceAmount += delVar.getAmount();
				}
				if (delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 6) {
					replaceLossAmount += delVar.getAmount();
				} else if (delVar.getSoilCountSubType() == 2) {
					shortageAmount += delVar.getAmount();
				} else if (delVar.getSoilCountSubType() == 3) {
					rejectedAmount += delVar.getAmount();
				} else if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
					// The overdelivery accumulates in a field, so it carries over across lines of
					// this instance.
					shortageOverdelivery += delVar.getAmount();
				}
				// Matched variations are removed from the caller's list, so no later line picks
				// them up again.
				it.remove();
				delVar.setPackingNote(packNote);
				delVar.setProcessed(true);
				processedDelVars.add(delVar);
			}
		}

		int replaceNoDelQty = calculateReplaceNoDelQty(deliverSoilLossQuantity, replaceAmount, replaceLossAmount);

		packNoteLine.setReplacementQty(replaceAmount);
		packNoteLine.setReplacementLossQty(replaceLossAmount);
		packNoteLine.setNoChargePrevShortage(shortageAmount);
		packNoteLine.setNoChargePrevRejected(rejectedAmount);
		packNoteLine.setReplaceNoDelQty(replaceNoDelQty);

		return processedDelVars;

	}

	//no delivery qty handling
	private int calculateReplaceNoDelQty(int deliverSoilLossQuantity, int replaceAmount, int replaceLossAmount) {
		// Setting value 2 means a replacement is not delivered. Example: abuse 2 and loss 1 with
		// amounts 3 and 2 give 3.
		return (deliverSoilAbuseQuantity == 2 ? replaceAmount : 0) + (deliverSoilLossQuantity == 2 ? replaceLossAmount : 0);
	}

	private int calculateSoilAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if (processedDelVars == null || processedDelVars.isEmpty()) {
			return 0;
		}
		int soilAmount = 0;
		for (DeliveryVariations delVar : processedDelVars) {
			// Only soil counts (origin 1) with subtypes 0, 1 or 7 make up the soil amount.
			if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 0 || delVar.getSoilCountSubType() == 7)) {
				soilAmount += delVar.getAmount();
			}
		}
		return soilAmount;
	}

	public static class HelperDay {

		private Date date;
		private int closeStatus;

		HelperDay(Date date, int closeStatus) {
			this.date = date;
			this.closeStatus = closeStatus;
		}

		public Date getDate() {
			return date;
		}

		public int getCloseStatus() {
			return closeStatus;
		}
	}
}
