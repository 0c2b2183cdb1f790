package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
	protected Logger logger = LogManager.getLogger();
	private ABSResourceBundle res;
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDDeliveryVariations pdDeliveryVariations;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRouteControl pdRouteControl;
	private PDProduct pdProduct;
	private AppServerCache appServerCache;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private boolean hasLoadOptimiser;
	private boolean isCalledFromDeliveryVarForm;
	private boolean hasFixedDeliveryAdjustCirc;
	private boolean hasRelatedLoanBilling;
	private boolean hasBulkPackingAssistant;
	private boolean hasFacilityService;

	private ArrayList<PackingNote> savePackingNote(ProxyCallbackProgressListener proxyPL, PackingNote packNote, RouteControl routeControl, RouteStop rs, ArrayList<DeliveryVariations> processedDelVars, int noOfCopies, boolean connectAllDelvars, PackingNote bulkPackingNote, boolean isGeneratingZeroLines, boolean fromExchangeCart, boolean filterForInternalBU) throws ServerArchipelException {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<>();
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(packNote.getDistributionPoint().getID());
		dtoPackingNoteFound.setDeliveryDate(packNote.getDeliveryDate());
		dtoPackingNoteFound.setOrigin(packNote.getOrigin());
		dtoPackingNoteFound.setPlantDepartmentID(packNote.getPlantDepartment().getID());
		dtoPackingNoteFound.setProcessingBusinessUnitID(packNote.getProcessBU().getID());
		dtoPackingNoteFound.setFilterForInternalBU(filterForInternalBU);
		// skip generation if nothing is to be delivered and a matching packing note already exists
		if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && (getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote)) == 0 && pdPackingNote.isPackingNoteFound(dtoPackingNoteFound)) {
			return generatePackNotes;
		}
		if (routeControl != null) {
			if (routeControl.getDriver() == null && rs.getRoute() != null) {
				routeControl.setDriver(rs.getRoute().getDriver());
			}
			// Packing status 2 is written both to the object and, for an existing route control,
			// directly by ID; a new one (-1) is created with it.
			routeControl.setPackingstatus(2);
			if (routeControl.getID() == -1) {
				pdRouteControl.create(routeControl);
			} else {
				pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
			}
		}
		// The cancelled status ID is looked up once and used both for setting and for recognising
		// cancelled notes below.
		long statusCancelled = appServerCache.getStatusID("PN", "40", session.getLocale());
		ArrayList<PackingNote> packingNotes = new ArrayList<>();
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			if (bulkPackingNote.getID() == -1) {
				bulkPackingNote.setNoteNumber(0);
				if (packNote.getAllPackingNoteLines() != null && !packNote.getAllPackingNoteLines().isEmpty()) {
					PackingNoteLine pnl = packNote.getAllPackingNoteLines().get(0);
					BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
					if (invBU != null) {
						bulkPackingNote.setInvoiceBU(invBU);
					}
					if (!filterForInternalBU && !isCalledFromDeliveryVarForm) {
						BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(packNote.getProcessBU().getID(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
						if (internalBU != null) {
							bulkPackingNote.setInternalProcessingBU(internalBU);
						}
					}
				}
				// The bulk note is created once, then reused; the ID check above tells a new note
				// (-1) from one that is only locked and refreshed.
				pdPackingNote.create(bulkPackingNote);
				pdPackingNote.setBulkPackingNote(bulkPackingNote.getID());
				if (proxyPL != null) {
					proxyPL.setMessage("\t" + res.getString("_Create_bulk_packing_note") + " " + bulkPackingNote.getNoteNumber());
					proxyPL.addProcessedObject(bulkPackingNote.createVO());
				}
				generatePackNotes.add(bulkPackingNote);
			} else {
				pdPackingNote.lockAndGetUpdateInfo(bulkPackingNote);
			}
			// A bulk note with origin 6 makes the customer note be saved as cancelled (status code
			// 40).
			if (bulkPackingNote.getOrigin() == 6) {
				packNote.setStatus(new Status(statusCancelled));
				packNote.getStatus().setCode("40");
			}
			packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}
		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			packingNotes.addAll(splitPackingNotesToCarts(packNote));
		} else {
			packingNotes.add(packNote);
		}
		// Handles creation of packing notes
		Iterator it = packingNotes.iterator();
		while (it.hasNext()) {
			PackingNote pn = (PackingNote) it.next();
			// get invoice BU
			PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
			// The first line decides the invoice business unit for the whole note; a note with no
			// lines throws here, since only the bulk branch above checks for an empty line list.
			BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
			if (invBU != null) {
				pn.setInvoiceBU(invBU);
			}
			if (!filterForInternalBU && !isCalledFromDeliveryVarForm) {
				BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(pn.getProcessBU().getID(), pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
				if (internalBU != null) {
					pn.setInternalProcessingBU(internalBU);
				}
			}
			// Each copy is saved through the same object: note number is reset to 0 and the ID
			// overwritten, so the returned list holds the same instance once per copy.
			for (int i = 0; i < noOfCopies; i++) {
				pn.setNoteNumber(0);
				// With fixed delivery adjustment, a copy with nothing to deliver is still created
				// but cancelled, with sequence number 2.
				if (hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn) == 0) {
					pn.setStatus(new Status(statusCancelled));
					pn.setSequenceNumber((byte) 2);
				}

				pn.setID(pdPackingNote.create(pn));

				if (proxyPL != null) {
					if (pn.getStatus().getID() == statusCancelled) {
						proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
					} else {
						proxyPL.setMessage("\t\t" + res.getString("_Create_packing_note") + " " + pn.getNoteNumber());
					}
					proxyPL.addProcessedObject(pn.createVO());
				}
				generatePackNotes.add(pn);
			}
		}
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			Iterator itline = packNote.getAllPackingNoteLines().iterator();
			// copy the lines onto the bulk packing note
			while (itline.hasNext()) {
				PackingNoteLine pnline = (PackingNoteLine) itline.next();
				int savToBeDelivered = pnline.getToBeDeliveredAmount();
				int savStandard = pnline.getStandardAmount();
				int savVarAmount = pnline.getVariationAmount();
				// Resetting the ID to -1 makes the create below insert a new row on the bulk note
				// instead of touching the customer note's line.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// The bulk note carries the combined quantity of every copy, e.g. 5 to be
				// delivered with 3 copies adds 15 to the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered * noOfCopies);
				pnline.setVariationAmount(savVarAmount * noOfCopies);
				pnline.setStandardAmount(savStandard * noOfCopies);
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);
				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);
				pnline.setOrigin(1);
				try {
					pdPackingNoteLine.create(pnline, false);
				} catch (UniqueConstrainedException uce) {
					// the line already exists on the bulk packing note: update its amounts instead
					pdPackingNoteLine.updateBulkPackingNoteLine(bulkPackingNote.getID(), pnline.getProduct().getID(), pnline.getSizeDefinition().getID(), pnline.getFinishingMethod().getID(), (savToBeDelivered * noOfCopies), (savVarAmount * noOfCopies), (savStandard * noOfCopies));
				}
			}
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			ArrayList<DeliveryVariations> delVarsSplit = new ArrayList<>();
			Iterator<DeliveryVariations> itDelVarsSplit = processedDelVars.iterator();
			while (itDelVarsSplit.hasNext()) {
				DeliveryVariations delVars = itDelVarsSplit.next();
				// Stored variations that still need a note are taken out and linked by quantity
				// across the split notes; they are added back afterwards, so the loop below sees
				// them again.
				if (delVars.getID() > 0 && !delVars.isOnlyProcessed()) {
					delVarsSplit.add(delVars);
					itDelVarsSplit.remove();
				}
			}
			// The running totals are cleared before and after linking, because
			// linkDeliveryVariations uses DeliveredAmountNoPickup as a per-run counter of quantity
			// already assigned.
			updateDeliveredAmountNoPickup(packingNotes);
			// Linking order matters, since earlier variations fill line capacity first; the
			// comparator sets that order.
			Collections.sort(delVarsSplit, new LoadOptimizerDeliveryVariationsComparator());
			if (!delVarsSplit.isEmpty()) {
				Iterator<DeliveryVariations> itDelVars = delVarsSplit.iterator();
				while (itDelVars.hasNext()) {
					DeliveryVariations delVars = itDelVars.next();
					linkDeliveryVariations(packingNotes, delVars);
				}
			}
			updateDeliveredAmountNoPickup(packingNotes);
			processedDelVars.addAll(delVarsSplit);
		}

		Iterator<DeliveryVariations> itDelVars = processedDelVars.iterator();
		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " + delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize") + " " + delVars.getSizeDefinition().getCode() + " " + res.getString("and") + res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " " + res.getString("not_active_counted_and_processed"));
				}
				pdDeliveryVariations.storeInfo(delVars);
			} else // for deliveryvariations with ID -1 only set the cause note and store them
			if (delVars.getID() == -1) {
				// New variations are only attached when caused by this note, unless
				// connectAllDelvars asks for all of them.
				if (delVars.getCauseNote().equals(packNote) || connectAllDelvars) {
					delVars.setCauseNote(getMatchingPackingNote(delVars, packingNotes));
					pdDeliveryVariations.createOrStoreDV(delVars, true);
					itDelVars.remove();
				}
			} else // connect the deliveryvariations to the matching packing note
			if (delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1 || delVars.getPackingNote().equals(packNote) || connectAllDelvars) {
				// After a split, variations already linked to a concrete note above keep that note
				// and are only removed from the list.
				boolean wasSplit = (hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking());
				if (!wasSplit || delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1) {
					delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
					if (wasSplit) {
						// if PackingNote was split on LoadingOptimizer - current PackingNoteLine may have changed
						updateFOCAmountOnSplitPN(delVars.getPackingNote(), delVars);
					}
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(delVars, true); // update dv to store the new packing note
				}
				// Every variation handled here leaves the list; what remains is returned to the
				// caller through processedDelVars.
				itDelVars.remove();
			}
		}
		if (hasBulkPackingAssistant && hasFacilityService) {
			for (PackingNote packingNote : generatePackNotes) {
				if (packingNote.getRouteControl() != null) {
					int routeBulkPackingStatus = pdRouteControlExtraInfo.getRouteBulkPackingStatus(packingNote.getRouteControl().getID());
					if ((routeBulkPackingStatus == 3 || routeBulkPackingStatus == 4) && isPutUpTypeBulk(packingNote.getAllPackingNoteLines(), packingNote.getRouteControl().getID())) {
						// The first qualifying note ends the scan; isPutUpTypeBulk has already set
						// the route bulk packing status to 2 by then.
						break;
					}
				}
			}
		}
		return generatePackNotes;
	}

	/**
	 * Returns true and sets the route's bulk packing status to 2 on the first line with put-up
	 * type 2; no line matches means no update.
	 */
	private boolean isPutUpTypeBulk(List<PackingNoteLine> packingNoteLines, long routeControlID) throws ServerArchipelException {
		for (PackingNoteLine packingNoteLine : packingNoteLines) {
			if (packingNoteLine.getPutUpType() == 2) {
				pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, 2);
				return true;
			}
		}
		return false;
	}

	private void linkDeliveryVariations(ArrayList<PackingNote> packingNotes, DeliveryVariations delVars) throws ServerArchipelException {
		// Negative amounts are never spread over split notes; they stay in the list and are linked
		// by the matching step in savePackingNote.
		if (packingNotes.isEmpty() || delVars.getAmount() < 0) {
			return;
		}

		for (PackingNote pn : packingNotes) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
					if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmountNoPickup()) {

						// A negative running total from earlier variations is cleared before a
						// positive, non-origin-1 variation without inventory trigger 11 is
						// counted, so the room check below starts at zero.
						if (hasRelatedLoanBilling && delVars.getAmount() > 0 && delVars.getOrigin() != 1 && !(delVars.getReasonCode() != null && delVars.getReasonCode().getInventoryTrigger() == 11) && pnl.getDeliveredAmountNoPickup() < 0) {
							pnl.setDeliveredAmountNoPickup(0);
						}

						int pnlVariationAmount = pnl.getToBeDeliveredAmount() - pnl.getStandardAmount();
						// The delivery variation fits entirely into what is left of this line's
						// variation, e.g. variation 10, already linked 4, amount 5: 9 <= 10, so it
						// is linked whole and the method returns.
						if (pnlVariationAmount >= pnl.getDeliveredAmountNoPickup() + delVars.getAmount()) {
							delVars.setPackingNote(pn);
							pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup() + delVars.getAmount());
							try {
								pdDeliveryVariations.store(delVars);
							} catch (UniqueConstrainedException ex) {
								pdDeliveryVariations.storeInfo(delVars);
							}
							updateFOCAmountOnSplitPN(pn, delVars);
							return;
						} else if (pnlVariationAmount > pnl.getDeliveredAmountNoPickup()) {
							DeliveryVariations dvSupplimentary = (DeliveryVariations) delVars.makeCopy();
							dvSupplimentary.setID(-1);
							dvSupplimentary.setAmount(pnlVariationAmount - pnl.getDeliveredAmountNoPickup());
							dvSupplimentary.setPackingNote(pn);
							pnl.setDeliveredAmountNoPickup((pnl.getDeliveredAmountNoPickup() + dvSupplimentary.getAmount()));
							delVars.setAmount(delVars.getAmount() - dvSupplimentary.getAmount());
							try {
								pdDeliveryVariations.create(dvSupplimentary);
							} catch (UniqueConstrainedException ex) {
								DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1, delVars.isProcessed(), delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1, delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(), delVars.getID(), delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1, delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1);
								if (delVarTemp != null) {
									delVarTemp.setAmount(delVarTemp.getAmount() + dvSupplimentary.getAmount());
									pdDeliveryVariations.store(delVarTemp);
								} else {
									logger.debug("Error on updating quantities, linkDeliveryVariations, try to create dvSupplimentary: {}", delVars);
								}
							}
							updateFOCAmountOnSplitPN(pn, dvSupplimentary);
						}
					}
				}
			}
		}
	}

	/**
	 * Only soil count subtypes 3 and 2 carry a no-charge amount; it is added to the matching line
	 * both in memory and in its database column.
	 */
	private void updateFOCAmountOnSplitPN(PackingNote packingNote, DeliveryVariations delVar) throws ServerArchipelException {
		if (!(delVar.getSoilCountSubType() == 3 || delVar.getSoilCountSubType() == 2)) {
			return;
		}
		// The line is searched only on the given note, so a note without a matching product, size
		// and finishing method leaves both counters unchanged.
		PackingNoteLine packingNoteLine = getMatchingPackingNoteLine(delVar, new ArrayList<>(Arrays.asList(packingNote)));
		if (packingNoteLine == null) {
			return;
		}
		if (delVar.getSoilCountSubType() == 3) {
			packingNoteLine.setNoChargePrevRejected(packingNoteLine.getNoChargePrevRejected() + delVar.getAmount());
			pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVREJECTED", packingNoteLine.getID(), packingNoteLine.getNoChargePrevRejected());
		}
		if (delVar.getSoilCountSubType() == 2) {
			packingNoteLine.setNoChargePrevShortage(packingNoteLine.getNoChargePrevShortage() + delVar.getAmount());
			pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVSHORTAGE", packingNoteLine.getID(), packingNoteLine.getNoChargePrevShortage());
		}
	}

	private void updateDeliveredAmountNoPickup(ArrayList<PackingNote> packingNotes) {
		if (!packingNotes.isEmpty()) {
			packingNotes.stream()
							.flatMap(packingNote -> packingNote.getAllPackingNoteLines().stream())
							.forEach(pnl -> pnl.setDeliveredAmountNoPickup(0));
		}
	}

	private boolean isSameDVAndPNLProductSizeFM(DeliveryVariations delVars, PackingNoteLine pnl) {
		return delVars.getProduct().getID() == pnl.getProduct().getID()
						&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
						&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID();
	}

	/**
	 * Builds the reverse entry of a temporary loan: negated amount, dated at the loan end,
	 * unlinked from any note, with the original packing note as cause and rent quantity to be
	 * updated.
	 */
	public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars) {
		DeliveryVariations tempLoanDelVars = (DeliveryVariations) delVars.makeCopy();
		tempLoanDelVars.setID(-1);
		tempLoanDelVars.setAmount(delVars.getAmount() * -1);
		tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
		tempLoanDelVars.setUpdateRentQty(true);
		tempLoanDelVars.setPackingNote(null);
		tempLoanDelVars.setCauseNote(delVars.getPackingNote());
		tempLoanDelVars.setProcessed(false);
		tempLoanDelVars.setEndDate(null);
		return tempLoanDelVars;
	}
}
