package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	private  AppServerCache appServerCache;
	private  SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, ReturnToStockUIPO dto, RagReason ragReason, long invoiceHeaderID,
			boolean fromSettlement, List<Flag> flagsFromCache, String workstationCode)
			throws ServerArchipelException {
		
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(companyName) 
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(companyName);
		
		boolean isCustomerOwned = false;

		UniqueItem uniqueitem = dto.getUniqueItem();
		// For these customers a delivery scan is created first; the same flag is passed when
		// delivery scans of the item are deleted further down.
		if (isCustomerEUT)
			createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);

		pdUniqueItem.updateORPackStatus(uniqueitem);
		// The previous status and stay are kept before any change, since the transaction type and
		// the wearer inventory rules below read the previous status.
		uniqueitem.setPrevStatus(uniqueitem.getStatus());
		uniqueitem.setPrevStay(uniqueitem.getStay());

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		
		boolean hasBundleSort = systemSettingsAndModulesMgr.hasModule(ABSModules.BUNDLESORT);
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
	    PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
	    pdPrices.setPlantProcess(plantProcess);
	    Date currentDate = Date.valueOf(LocalDate.now());
		boolean pool = uniqueitem.getPoolItem() == 1;

		int weeksGracePeriod = getWeeksLossGracePeriod();

		// Indexes into flagsFromCache; that list must hold the replacement, decrease and automatic
		// decrease flags in this order, and may hold null entries, which are checked before use.
		final int AUTOMATICFLAG_REPLACEMENT = 0;
		final int AUTOMATICFLAG_RETURNTOSTOCK_DECREASE_MAX_INV = 1;
		final int AUTOMATICFLAG_RETURNTOSTOCK_AUTOMATIC_DECREASE_MAX_INV = 2;

		ArrayList<UniqueORPackUniqueContents> alUOPC = pdUniqueORPackUniqueContents
				.getUniqueORPackUniqueContentsForUniqueItem(uniqueitem.getID());

		// The rag is built from the item now, so later changes to the item affect only the scan
		// and history built afterwards.
		RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);

		// A replacement work order in the dto wins over the one on the item; otherwise none is
		// set.
		if (dto.getReplacementWorkOrderID() > 0) {
			rag.setReplacementWorkOrderID(dto.getReplacementWorkOrderID());
		} else if (uniqueitem.getReplacementWorkOrder() != null) {
			rag.setReplacementWorkOrderID(uniqueitem.getReplacementWorkOrder().getID());
		} else {
			rag.setReplacementWorkOrderID(null);
		}

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			rag.setGarmSequenceNumber(((UniqueItemNonPool) uniqueitem).getGarmentSequenceNumber());
		}

		if (!pool) {
			if (uniqueitem instanceof UniqueItemNonPool) {
				rag.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
				rag.setDistributionPointLink(
						new DistributionPointLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint().getID()));
			}
		} else {
			rag.setWearerEmploymentLink(null);
			if (uniqueitem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					rag.setDistributionPointLink(
							new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
				}
			}
		}
		// Days in circulation add the days since the last issue to those from earlier issues.
		// Example: 120 earlier days and an issue 30 days ago give 150.
		rag.setDaysInCirculation(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
					+ ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

		rag.setDaysInStock(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious());

		// Set Last Wearer Employment Link && Last Distribution Point Link
		if (!pool) {
			if (uniqueitem instanceof UniqueItemNonPool) {
				rag.setLastWearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getLastWearerEmpLink());
			}
		} else{
			if (uniqueitem instanceof UniqueItemPool && uniqueitem.getLastDistributionPoint() != null) {
				rag.setLastDistributionPointLink(((UniqueItemPool) uniqueitem).getLastDistributionPointLink());
			}
		}

		if (dto.getReasonCode() != null) {
			uniqueitem.getUniqueItemFixedInfo().setReasonCode(dto.getReasonCode());
		} 
		// The dto reason code is also copied onto the item so the same code is used for the rag,
		// the scan and the stockroom selection below.
		rag.setReasonCode(dto.getReasonCode() == null
				? uniqueitem.getUniqueItemFixedInfo().getReasonCode() 
						: dto.getReasonCode());

		GenericPrice price = null;
		ArrayList resV = null;
		
		// Calculate residual value and residual value percentage on rag
		if (uniqueitem.getCustomer() != null && uniqueitem.getLeaseWeeks() == null) {
		    try {
		    	List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(uniqueitem.getCustomer(),
		                3, currentDate, PriceListPerCustomer.class);
		    	
		        ProductListPerCustomer myPlpc = new ProductListPerCustomer();
		        myPlpc.setCustomerID(uniqueitem.getCustomer().getID());
		        myPlpc.setProduct(uniqueitem.getProduct());
		        myPlpc.setSizeDefinition(uniqueitem.getSizeDefinition());
		        myPlpc.setFinishingMethod(uniqueitem.getFinishingMethod());
				// For non-pool items with wearer inventory, the price is looked up for the
				// inventory product and size rather than those of the item.
				if (uniqueitem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueitem).getWearerInventory() != null) {
					WearerInventory wearerInv = ((UniqueItemNonPool) uniqueitem).getWearerInventory();
					pdWearerInventory.load(wearerInv);
					myPlpc.setProduct(wearerInv.getProduct());
					myPlpc.setSizeDefinition(wearerInv.getSizeDefinition());
				}
				
				price = pdPrices.findPriceForPriceLists(3, prices, myPlpc, currentDate, false);	
		        
		        // A custom amount is used as entered and skips both the price based value and the
		        // residual value scheme.
		        if (dto.getEnteredPercentage().isCustomAmount()) {
	        		rag.setResidualValue(dto.getEnteredPercentage().getAmount());
		        } else {
		        	if (price != null) {
		        		// With a known item currency the amount is rounded to that currency's
		        		// decimals; otherwise it is unrounded.
		        		double residualValue = (uniqueitem.getUniqueItemFixedInfo() != null 
				        		&& uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) 
				        		? dto.getEnteredPercentage().getRoundedAmount(price.getPrice(), uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals())
		        				: dto.getEnteredPercentage().getAmount(price.getPrice());
		        		rag.setResidualValue(residualValue);
		        	}
		        	
		        	// Residual value scheme - residual value history
					if (hasResidualValueHistory) {
						long resValueSchemeID = pdProductListPerCustomer.getResidualValueSchemeID(myPlpc.getCustomerID(), myPlpc.getProduct().getID(),
										myPlpc.getSizeDefinition().getID(), myPlpc.getFinishingMethod().getID());
						myPlpc.setResidualValueScheme(new ResidualValueScheme(resValueSchemeID));
						resV = calculateResidualValue(myPlpc, uniqueitem, price != null ? price.getPrice() : 0.0);
						rag.setResidualValue((Double) resV.get(0));
					}
		        }
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		    }
		} else if (uniqueitem.getLeaseWeeks() != null) {
			rag.setResidualValue(uniqueitem.getResidualValueAmount());
		}
		
		rag.setHistReplacementPriceFirstUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
		rag.setHistReplacementPriceLastUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse());
		
		double replacePrice = 0;
		if (price != null) {
			replacePrice = price.getPrice();
		}
		// With no price found the percentage is computed against a replacement price of 0.
		rag.setResidualValuePercentage(dto.getEnteredPercentage().getPercentage(replacePrice));	

		// Lease items are always charged. Others are charged only when the reason code or rag
		// reason asks for it, the item is not customer owned, and the grade rule is off, the
		// product is not limited to new garments, or the grade is new.
		if (uniqueitem.getLeaseWeeks() != null) {
			rag.setResValueCharged(1);
		} else if (((rag.getReasonCode().isChargeResidualValue() 
				|| ragReason.isChargeResidualValue())
				&& !uniqueitem.isCustomerOwned())
				&& (getChargeResValueForGrade() == 0
				|| !dto.getPLPC().isChargeResValueNewOnly()
				|| dto.getQualityGrade().isNewGarment())) {
			rag.setResValueCharged(1);
		} else {
			rag.setResValueCharged(0);
		}

		long transactionTypeID;
		if (!forRagBatch) {
			// Transaction types depend on whether this is a rag batch and whether the previous
			// status code is 70: 42 or 47 for single, 43 or 48 for batch. A plant process or the
			// garment dispenser workstation overrides both with 45.
			if (uniqueitem.getPrevStatus() != null && "70".equals(uniqueitem.getPrevStatus().getCode())) {
				transactionTypeID = 47L;
			} else {
				transactionTypeID = 42L;
			}
		} else {
			if (uniqueitem.getPrevStatus() != null && "70".equals(uniqueitem.getPrevStatus().getCode())) {
				transactionTypeID = 48L;
			} else {
				transactionTypeID = 43L;
			}
		}

		if (plantProcess != null || "RAGGEDFROMGD".equals(workstationCode)) {
			transactionTypeID = 45L;
		}

		Scan scan;

		// Make Scan
		if (plantProcess == null) {
			scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
		} else {
			scan = uniqueitem.makeScan(null, transactionTypeID);
			scan.setBusinessUnit((uniqueitem).getBusinessUnit());
		}

		// The scan always gets status 40 of type UI, whatever the item's status was.
		scan.setStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));

		if (!forRagBatch) {
			scan.setIssueDate(null);
		}

		scan.setDaysLate(0);
		scan.setReasonCode(dto.getReasonCode() == null 
				? uniqueitem.getUniqueItemFixedInfo().getReasonCode()
						: dto.getReasonCode());
		scan.setRoute(null);
		scan.setCustomerOwned(uniqueitem.isCustomerOwned());
		
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueitem, dto.getScanFlags(),	flagOptionsPerDialog.get("ReturnToStock"));
		
		scan.setAllFlags(dto.getScanFlags());

		if (uniqueitem.getCustomer() != null) {
			uniqueitem.getCustomer()
					.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
		}

		OutOfCirculationHistory history = null;
		
		history = makeOutOfCirculationHistory(uniqueitem, ragReason, dto.getEnteredPercentage(),
				dto.getCalculatedPercentage(), dto.getNormLifeTime(),
				price, dto.getSize(), forRagBatch, pool, 
				rag.getResidualValue(), dto.getPLPC(), dto.getQualityGrade(), workstationCode);

		// The residual value history amount replaces the amount computed in the history; this runs
		// before the null check on history and needs makeOutOfCirculationHistory to return a
		// history whenever resV is set.
		if (hasResidualValueHistory && resV != null) {
			history.setAmount((Double) resV.get(0));
		}

		if (history != null) {
			history.setQualityGrade(null);
			
			if (invoiceHeaderID != -1) {
				history.setInvoiceHeaderID(invoiceHeaderID);
			}
			// Plant process rags keep the history but with all percentages at zero.
			if (plantProcess != null) {
				history.setTheoreticalPercentage(0);
				history.setEnteredPercentage(0);
				history.setToBeChargePercentage(0);
			}

		}
		

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			
			Flag flagReplacement = flagsFromCache.get(AUTOMATICFLAG_REPLACEMENT);
			Flag flagDecrease = flagsFromCache.get(AUTOMATICFLAG_RETURNTOSTOCK_DECREASE_MAX_INV);
			Flag flagAutoDecrease = flagsFromCache.get(AUTOMATICFLAG_RETURNTOSTOCK_AUTOMATIC_DECREASE_MAX_INV);

			ArrayList activeFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
			ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

			Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
			InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem)
					.getWearerInventory().getLossChargeInvoiceLine();

			Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
			InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo()
					.getLossChargeInvoiceLine();

			Date invoiceDate = null;
			// The invoice date is taken from the wearer inventory line first and from the item
			// line only when the first has no positive ID; it stays null if neither has one.
			if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
				invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
			} else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
				invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
			}

			int settingRouteReturnReduction = systemSettingsAndModulesMgr.getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");

			// The wearer inventory is updated for items without a previous status.
			// With the route return reduction setting on, it is also updated when the
			// item is not on status 80; with the setting off, when the previous status
			// is neither 70 nor 25.
			if (uniqueitem.getPrevStatus() == null
					|| settingRouteReturnReduction == 1
						&& uniqueitem.getStatus() != null 
						&& !"80".equals(uniqueitem.getStatus().getCode())
					|| settingRouteReturnReduction == 0 
						&& uniqueitem.getPrevStatus() != null 
						&& !"70".equals(uniqueitem.getPrevStatus().getCode()) 
						&& !"25".equals(uniqueitem.getPrevStatus().getCode())) {

				// A loss credit is created only when the item was charged for loss, a grace period
				// is set, the call is not from settlement, and either the wearer inventory or the
				// item carries a nonzero loss charge invoice line whose charge date (or, if that
				// date is null, the invoice date) plus the grace weeks is not before today.
				// Example: a 2 week grace period and a charge date of the 1st still qualify up to
				// the 15th.
				if (((UniqueItemNonPool) uniqueitem).isChargedForLoss()
						&& weeksGracePeriod > 0
						&& (lossChargeInvoiceLine != null 
								&& lossChargeInvoiceLine.getID() != 0 
								&& ((lossChargeDate == null
									&& (ABSDateUtils.compareSQLDates(
										ABSDateUtils.getDatePlusDays(invoiceDate, weeksGracePeriod * 7), currentDate) >= 0))
										|| (lossChargeDate != null && (ABSDateUtils.compareSQLDates(
												ABSDateUtils.getDatePlusDays(lossChargeDate, weeksGracePeriod * 7), currentDate) >= 0)))
								|| (lossChargeInvoiceLineUI != null 
									&& lossChargeInvoiceLineUI.getID() != 0 
									&& ((lossChargeDateUI == null 
										&& (ABSDateUtils.compareSQLDates(
												ABSDateUtils.getDatePlusDays(invoiceDate, weeksGracePeriod * 7), currentDate) >= 0))
										|| (lossChargeDateUI != null
											&& (ABSDateUtils.compareSQLDates(
													ABSDateUtils.getDatePlusDays(lossChargeDateUI, weeksGracePeriod * 7), currentDate) >= 0)))))
						&& !fromSettlement) {

					long wicID = createUpdateWearerInventoryCredit(uniqueitem,
							((UniqueItemNonPool) uniqueitem).getWearerInventory(),
							((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(),
							1, 0);
					if (forReturnToStock) {
						if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() != 0) {
							rag.setLossChargeInvoiceLineID(lossChargeInvoiceLineUI.getID());
						}
						rag.setWearerInventoryCreditID(wicID);
					}
				}

				// The replacement flag is checked among all flags, the decrease flags only among
				// active ones; action 2 is passed as the last argument.
				pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(),
						((flagReplacement != null) && allFlags != null 
								&& allFlags.contains(new UniqueItemFlag(flagReplacement.getID()))),
						((flagDecrease != null) && activeFlags != null 
								&& activeFlags.contains(new UniqueItemFlag(flagDecrease.getID()))),
						((flagAutoDecrease != null) && activeFlags != null 
								&& activeFlags.contains(new UniqueItemFlag(flagAutoDecrease.getID()))),
						dto.getAction() == 2);

				if (!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
					disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
				}
			}

			// Set temporary rent stop end date
			contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);

			updateUniqueItemSubstitute(uniqueitem);
		}
		
		// Bundle sort
		if (hasBundleSort && pool) {
			pdBundleSortBox.deleteBundleSortBoxContentForRag(uniqueitem.getID());
		}

		// Create rag + Contents + delete UI
		pdRaggedItem.create(rag);
		// OR pack contents of the item are copied as rag contents under their own IDs before the
		// item's contents are deleted, so the rag must be created first.
		if (alUOPC != null) {
			Iterator<UniqueORPackUniqueContents> it = alUOPC.iterator();
			while (it.hasNext()) {
				UniqueORPackUniqueContents uopuc = it.next();
				UniqueORPackRagContents uoprc = new UniqueORPackRagContents(uopuc.getID());
				uoprc.setRaggedItem(rag);
				uoprc.setUniqueORPackContents(uopuc.getUniqueORPackContents());
				pdUniqueORPackRagContents.create(uoprc);
			}
		}
		pdUniqueORPackUniqueContents.deleteUniqueORPackUniqueContents(uniqueitem.getID());

		// The customer owned value from the history is replaced by the value read from the item
		// whenever the history has an item.
		if (hasVariableServices && history != null) {
			isCustomerOwned = history.isCustomerOwned();
			if (history.getUniqueItem() != null) {
				isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
			}
		}

		// The web service transaction is created while the item still exists and is linked to the
		// scan only after the scan is stored.
		long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);

		// if customer with active cleanroom module, while unique item has existing
		// batch transactions, then the batch transactions content should be updated
		if (shouldUpdateCleanroomBatchContent()) {
			updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
		}
		
		// The unique item is removed before the scan is stored, so the scan, web service
		// transaction and rag rows are what remain of the item afterwards; anything still reading
		// the item by ID must run above this line.
		pdUniqueItem.remove(uniqueitem.getID());
		
		// Smart barcode: move the scan timestamp past the ones already stored for this ID
		if (isSmartBarcode(uniqueitem.getPrimaryID())) {
			List<Long> listOfScanTimestampsToLongForID = pdScan.getListOfScanTimestampsToLongForID(
					scan.getPrimaryID(), scan.getBusinessUnit().getID());
			if (!listOfScanTimestampsToLongForID.isEmpty()) {
				final long currentScanTimestampToLong = ABSDateUtils.fromTimestampToLong(scan.getScanTimestamp());
				if (listOfScanTimestampsToLongForID.contains(currentScanTimestampToLong)) {
					logger.info("Scan with primary ID: " + scan.getPrimaryID() + " with BU: " + scan.getBusinessUnit().getID()
							+ " has scan timestamp = " + scan.getScanTimestamp());
					logger.info("Scan timestamps already in the DB: " + listOfScanTimestampsToLongForID.stream()
							.map(String::valueOf).collect(Collectors.joining(",")));
					// The list is known to be non-empty here, so getMax returns a stored value and
					// never the Long.MIN_VALUE of an empty summary.
					long maxScanTimestampToLong = listOfScanTimestampsToLongForID.stream()
							.collect(Collectors.summarizingLong(Long::longValue)).getMax();
					scan.setScanTimestamp(Timestamp.from(ABSDateUtils
							.fromLongToTimestamp(maxScanTimestampToLong).toInstant()
							.plusSeconds(30L)));
					logger.info("Increased scan timestamp: " + scan.getScanTimestamp()
							+ " for scan primary ID: " + scan.getPrimaryID());
				}
			}
		}
		
		// The scan must be created before its ID is written to the web service transaction created
		// earlier with ID -1.
		pdScan.create(scan);
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
		
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
		
		// Out of circulation history
		if (history != null && history.getCustomer() != null) {
			boolean hasAUSCustom = systemSettingsAndModulesMgr
					.hasModule(ABSModules.AUSCUSTOM);
			OutOfCirculationHistory existingHistory = null;
			// With the custom module an existing history with a rag reason decides whether the old
			// record is set to status 2 and whether the new one is created; without one, the new
			// history is always created.
			if (hasAUSCustom) {
				existingHistory = pdOutOfCirculationHistory.findOutOfCircForUniqueItem(
						getSession().getCurrentBusinessUnit().getID(), uniqueitem.getPrimaryID());
				if (existingHistory != null && existingHistory.getRagReason() != null) {
					RagReason ragReasonOOCH = existingHistory.getRagReason();
					pdRagReason.loadInfo(ragReasonOOCH);
					ReasonCode reasonCodeOOCH = existingHistory.getReasonCode();
					pdReasonCode.loadInfo(reasonCodeOOCH);

					String[] typesOfCharges = new String[] { "Replacement", "Ruin", "Abuse" };

					String driverSelected = driverOrStockroomSelection(typesOfCharges, ragReasonOOCH, reasonCodeOOCH);
					String stockroomSelected = driverOrStockroomSelection(typesOfCharges, ragReason,
							dto.getReasonCode() == null 
								? uniqueitem.getUniqueItemFixedInfo().getReasonCode() 
								: dto.getReasonCode());

					// Element 0 allows creating the new record and element 1 cancels the existing
					// one; both, one or neither may apply.
					boolean[] createAndCancelOOCHrecord = allowCreateAndCancelOOCH(typesOfCharges, driverSelected,
							stockroomSelected, existingHistory.getStatus(), existingHistory.getInvoiceHeaderID());

					if (createAndCancelOOCHrecord[1]) {
						pdOutOfCirculationHistory.updateColumn("OutOfCirculationHistory", "STATUS",
								existingHistory.getID(), Integer.valueOf(2));
					}

					if (createAndCancelOOCHrecord[0]) {
						pdOutOfCirculationHistory.create(history);
					}

				}
			}
			if (!hasAUSCustom) {
				pdOutOfCirculationHistory.create(history);
			} else {
				if (existingHistory == null || existingHistory.getRagReason() == null) {
					pdOutOfCirculationHistory.create(history);
				}
			}
			// Create repair history for variable services
			if (hasVariableServices && !pool) {
				scanService.createRepairHistoryForVariableServices(true, history, isCustomerOwned);
			}
		}

		if (!pool && plantProcess == null && uniqueitem instanceof UniqueItemNonPool) {
			
			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			pdWearerEmployment.loadRelatedInfo(we);
			// No dispenser transaction is made when the rag itself came from the garment
			// dispenser, to avoid a second one for the same item.
			if (we.getGarmentDispenser() != null && !"RAGGEDFROMGD".equals(workstationCode)) {
				// Garment dispenser transaction for the returned or ragged item
				pdWearerEmployment.createGDTransactionForReturnToStockOrRag(uniqueitem.getBusinessUnit(), we, uniqueitem, dto.getSize(),
						dto.getQualityGrade(), true);
			}
			
			// Budget transaction for return to stock
			if (dto.isCreateWearerGarmBudgetTrans() ) {
				ReturnToStockNonUIPO dtoDummy = new ReturnToStockNonUIPO();
				dtoDummy.setQuantity(1);
				createWearerBudgetTransaction(uniqueitem, dtoDummy, -1);
			}
			
		} else if (uniqueitem instanceof UniqueItemPool) {
			createGarmentDispenserTransactionWNC(uniqueitem, 22);
		}

		boolean hasRentBasedOnReturnWeeks = false;
		hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
		boolean settlementActive = false;
		settlementActive = isSettlementActive();
		ProductListPerCustomer plpc = dto.getPLPC();
		// Return rent and minimum rent are created only for non-pool, non-free-extra items issued
		// before today, when settlement is off and the customer allows the charge with a positive
		// number of weeks; both may be created for the same item.
		if (hasRentBasedOnReturnWeeks && !settlementActive &&
				plpc != null && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 
				&& plpc.getCustomer().getReturnRentWeeks() > 0 && !pool 
				&& uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
				&& ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
			createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
		}
		
		// Minimum rent
		if (hasRentBasedOnReturnWeeks && !settlementActive 
				&& plpc != null && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 
				&& plpc.getCustomer().getMinRentWeeks() > 0 && !pool 
				&& uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
				&& ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
			createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
		}

		// create residual value history on Return to Stock transaction
		if (hasResidualValueHistory) {
			ResidualValueHistory rvh = new ResidualValueHistory();

			rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
			if (uniqueitem.getCustomer() != null) {
				rvh.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
			}
			if (uniqueitem.getDepartment() != null) {
				rvh.setDepartmentLink(new DepartmentLink(uniqueitem.getDepartment().getID()));
			}
			rvh.setDistributionPointLink(new DistributionPointLink(uniqueitem.getDistributionPointID()));
			if (uniqueitem instanceof UniqueItemNonPool) {
				WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
				if (we != null) {
					rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
				}
			}
			if (uniqueitem.getProduct() != null) {
				rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
			}
			if (uniqueitem.getSizeDefinition() != null) {
				rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
			}
			rvh.setFinishingMethod(uniqueitem.getFinishingMethod());

			long now = System.currentTimeMillis();
			
			rvh.setCalculationDate(new Timestamp(now));
			
			// Transaction type 3 is kept; any other value is stored as 4.
			if (dto.getTransactionType() == 3) {
				rvh.setTransactionType(3);
			} else {
				rvh.setTransactionType(4);
			}
			
			rvh.setYear(ABSDateUtils.getYearNumberOfWeek(new java.sql.Date(now)));
			rvh.setWeek(ABSDateUtils.getWeekNumber(new java.sql.Date(now)));
			
			ResidualValueScheme rvs = (plpc != null) ? plpc.getResidualValueScheme() : null;
			
			if (rvs != null) {
				rvh.setResidualValueScheme(rvs);
				pdResidualValueScheme.load(rvs);
				rvh.setResidualValueSchemeCode(rvs.getCode());
				rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
				rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());
				rvh.setCalculationBasis(rvs.getCalculationBasis()); 
				
				// The age is taken at the return date and picks the scheme definition; with no
				// matching definition the range and percentage fields stay unset.
				int age = returnToStockService.getItemAgeAtDate(rvs, uniqueitem, null); // age at RTS date
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				
				if (def!= null) {
					rvh.setResValSchemeDefinition(def);
					rvh.setDefinitionType((byte) def.getDefinitionType());
					rvh.setStartRange(def.getRangeStart());
					rvh.setEndRange(def.getRangeEnd());
					rvh.setStartPercentage(def.getStartPercentage());
					rvh.setEndPercentage(def.getEndPercentage());
					rvh.setFixedPercentage(def.getFixedPercentage());
				}
				
				GenericPrice replacementPrice = contractService.findReplacementPriceForResidualValueDisplay(plpc, new java.sql.Date(now));
				rvh.setReplacementPrice(replacementPrice != null ? replacementPrice.getPrice() : 0d);
				rvh.setResidualValueAmount(dto.getEnteredPercentage().getAmount(0d));
				rvh.setResidualValuePercentage(
						dto.getEnteredPercentage().getPercentage(
								replacementPrice != null ? replacementPrice.getPrice() : 0d));
				rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency()); // ResidualValueAmountInCurrency
				// This uses history without a null check, so a scheme on the dto product list
				// needs a history to exist.
				rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
				
				// For JSG all weeks in use count as weeks in circulation
				if (rvs.getCalculationBasis() == 3) {
					rvh.setWeeksInCirc(CustomerCode.JSG.getCode().equalsIgnoreCase(companyName) ? 
							history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue() // jsg should be all of weeks
							:history.getWeeksInUseThisIssue());
					if (hasResidualValueHistory && resV != null) {
						rvh.setResidualValuePercentage((Double) resV.get(1));
					}
				} else {
					rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
				}
				// Stock days are rounded up to whole weeks. Example: 8 days give 2 weeks.
				rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp(uniqueitem
						.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7d));
				rvh.setWashes(uniqueitem.getWashesTotal());
			} 
			
			pdResidualValueHistory.create(rvh);
		}

	}

}
