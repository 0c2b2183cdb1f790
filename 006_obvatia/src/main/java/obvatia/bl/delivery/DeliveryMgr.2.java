package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	
	private PDPackingNote pdPackingNote;
	
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRouteControl pdRouteControl;
	private PDBagTag pdBagTag;
	private PDUniqueBundle pdUniqueBundle;

	private PDContainerRent pdContainerRent; 
	private PDContainerCharge pdContainerCharge; 

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@AbsTransactional(doCommit = true)
	public long updatePackingNote(PersistentObject obj, boolean updateRouteControl) throws ServerArchipelException {
		// Convert to business object
		PackingNote pn = (PackingNote) obj;
		// The stored delivery date, route and delivery point are read before anything is written,
		// because later steps compare them with the incoming values and the container update needs
		// the old date.
		Date prevDeliveryDate = pdPackingNote.getDeliveryDate(pn.getID());
		long prevRouteID = pdPackingNote.getRouteID(pn.getID());
		long prevDeliveryPointID = pdPackingNote.getDeliveryPointID(pn.getID());
		long routeID = pn.getRoute() == null? 0: pn.getRoute().getID();
		
		// Stop and route control are recalculated only when the delivery date, route or delivery
		// point has changed; routeID is 0 when the note has no route.
		if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0 
				|| prevRouteID != routeID
				|| prevDeliveryPointID !=pn.getDeliveryPoint().getID()) {
			deliveryService.updateStopAndRouteControl(pn);

			// For an existing note that was on a route, the packing status of the old route
			// control for the old date is refreshed after this note's processing, since the note
			// may have left it.
			if ((prevRouteID > 0) && (pn.getID() > 0)) {
				RouteControl rcPrev = pdRouteControl.getRouteControlForRouteAndDate(prevRouteID, prevDeliveryDate);
				if (rcPrev != null) {
					ArrayList<Long> rcForUpd = new ArrayList<Long>();
					rcForUpd.add(rcPrev.getID());
					pdRouteControl.updatePackingStatusAfterPNProcessing(rcForUpd, pn.getID());
				}
			}
		}
		// A note number of zero or less means no number has been assigned yet. The bag tag was
		// keyed on the old number plus "00", so it is looked up before the number changes and
		// re-keyed afterwards. For example, a note numbered 0 that receives 1234 moves from tag
		// "000" to "123400".
		if (pn.getNoteNumber() <= 0) {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
				deliveryService.updateStopAndRouteControl(pn);
			// Assign a New Number
			long noteNumber = (pdPackingNote.getNoteNumber(pn.getProcessBU().getCode()));
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				// Update BagTagID
				BagTag bagTag = (BagTag) getBagTag((pn.getNoteNumber()
						+ "00"));
				pdBagTag.loadInfo(bagTag);
				bagTag.setPrimaryID((noteNumber + "00"));
				pdBagTag.store(bagTag);
			}
			// Unique bundles still carry the old note number, so they are moved to the new number
			// before the note itself is updated.
			pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(pn.getNoteNumber(),noteNumber);
			
			pn.setNoteNumber(noteNumber);
		} else {
			// Notes that already have a number keep their bag tag ID; only the tag delivery date
			// follows a changed delivery date.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS) && ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0)
				// Update BagTags
				pdBagTag.updateBagTagsDeliveryDate(pn);
		}
		if (pn.getProcessBU() == null) {
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}


		// Origin 16 notes update their linked notes here and are excluded from the bulk-copy step
		// below.
		if(pn.getOrigin() == 16)
		{
			pdPackingNote.updateLinkedNotes(pn);
		}

		deliveryService.loadNoChargeGDDeliveryForPool(pn.getAllPackingNoteLines());
		// The note is stored before the bulk customer note and route control are updated, so those
		// updates see the saved state.
		pdPackingNote.store(pn);


		// Lines are copied into the bulk packing note only when the customer packing note module
		// is active, a bulk note is linked and the origin is not 16.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && pn.getBulkPackingNoteID() > 0 && pn.getOrigin() != 16) {
			List<PackingNoteLine> lines = pn.getAllPackingNoteLines();
			for (PackingNoteLine pnl : lines) {
				PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
				pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
				

				// Looks up whether the bulk note already has a line for this product and size; a
				// result below 1 means none exists, so a copy is created, and existing bulk lines
				// are left unchanged.
				long pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getBulkPackingNoteID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
				if (pnlID < 1) {
					pdPackingNoteLine.create(pnlCopy);
				}
			}
			pdPackingNote.updateCustomerPN(pn);
		}
			
		// Business logic to change the status of the route!

		if (updateRouteControl && pn.getRouteControl() != null) {
			// The route control packing status is recalculated only when the caller asks for it
			// and the note status code is "40" or "20".
			if (pn.getStatus() != null
					&& ("40".equals(pn.getStatus().getCode()) || "20"
					                    		.equals(pn.getStatus().getCode()))) {

				pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
			}
		}
		
		// Container rent and delivery charge dates are moved from the old delivery date to the new
		// one, for containers on this note only. Entries without a container are skipped, and
		// nothing is done if no container IDs remain.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING) &&
				ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
			if (pn.getAllPNContainers() != null && !pn.getAllPNContainers().isEmpty()) {
				
				List<PackingNoteContainer> packingNoteContainer =
				(pn.getAllPNContainers().stream().filter(p -> p.getContainer() != null).collect(Collectors.toList()));
				
				List<Long> packingNoteContainerIDList = packingNoteContainer.stream().map(PackingNoteContainer::getContainer)
																			.map(PersistentObject::getID)
																			.collect(Collectors.toList());
				if (!packingNoteContainerIDList.isEmpty()) {
					pdContainerRent.updateContainerRentDeliveryDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
					pdContainerCharge.updateContainerDeliveryChargeCreatedDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
				}
			}
		}

		// Returns the note number, which may have been newly assigned above.
		return pn.getNoteNumber();
	}

	/**
	 * Cancels the packing notes matching the given selection criteria.
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate,
			String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo,
			long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean bStandardPN, boolean bCleanReturnNotes,
			boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID)
	throws ServerArchipelException{

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		ArrayList packingNotes = null;
		int nrRecords = 0;
		try {				

				proxyPL.startProcess();
				proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " "
						+ getResourceBundle().getString(" proxyPL_Message1") + " "
						+ getSession().getSysUserProfile().getName() + " " 
						+ getResourceBundle().getString("started_Canceling"));
				proxyPL.setMessage(" ");
				// Selection Criteria
				ArrayList routeControls = new ArrayList();
				// This block and the ones below only write the chosen criteria to the progress
				// log; the actual filter is built further down.
				if (selectionOn == 1) { // All Customers
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
		
				}
		
				if (selectionOn == 2) { // By Route
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
					if (minRouteNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " "
								+ String.valueOf(minRouteNo));
					}
					if (maxRouteNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " "
								+ String.valueOf(maxRouteNo));
					}
		
				}
		
				if (selectionOn == 3) { // By Customer
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " " 
								+ maxDeliveryDate.toString());
					}
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " "
							+ String.valueOf(minCustomerNo));
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " "
							+ String.valueOf(maxCustomerNo));
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
					if (minDistributionPointNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
								+ String.valueOf(minDistributionPointNo));
					}
					if (maxDistributionPointNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
								+ String.valueOf(maxDistributionPointNo));
					}
		
				}
		
				if (selectionOn == 4) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
				}
		
				if (minNoteNo != 0) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " "
							+ String.valueOf(minNoteNo));
				}
				if (maxNoteNo != 0) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " "
							+ String.valueOf(maxNoteNo));
				}
		
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
		
				if (bStandardPN) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message23"));
				}
				if (bCleanReturnNotes) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message24"));
				}
				if (bDeliveryNotesInPrg) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
				}
				if (!restoreDV) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message26"));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message27"));
				}
				
				proxyPL.setMessage(" ");
				SelectionCriteria sc = new SelectionCriteria();
				// With no maximum date the condition is an exact date match; otherwise the start
				// and end bounds are added as separate conditions.
				if (maxDeliveryDate == null) {
					sc.addCondition("deliverydate", 1, deliveryDate, 9);
				} else {
					sc.addCondition("deliverydate", 4, deliveryDate, 9);
					sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
				}
		
				if (minNoteNo != 0) {
					sc.addCondition("notenumber", 4, minNoteNo, 9);
				}
				if (maxNoteNo != 0) {
					sc.addCondition("notenumber", 5, maxNoteNo, 9);
				}
		
				// Delivery notes in program: status code 20; otherwise status code 10
				if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
					sc.addCondition("statuscode", 1, "20", 9);
				}
				if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
					sc.addCondition("statuscode", 1, "10", 9);
				}
				if (bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)) {
					sc.addCondition("statuscode", 4, "10", 9);
					
					sc.addCondition("statuscode", 5, "20", 9);
				}
		
				// The clean-return flag is filtered only when exactly one of standard or
				// clean-return notes is selected; selecting both leaves it open.
				if (!bCleanReturnNotes && bStandardPN) {
					sc.addCondition("cleanreturn", 1, "N", 9);
				}
				if (bCleanReturnNotes && !bStandardPN) {
					sc.addCondition("cleanreturn", 1, "Y", 9);
				}
		
				sc.addCondition("statustype", 1, "PN", 9);
		
				if (selectionOn == 2) {
					if (minRouteNo != -1) {
						sc.addCondition("routenumber", 4, minRouteNo, 9);
					}
					if (maxRouteNo != -1) {
						sc.addCondition("routenumber", 5, maxRouteNo, 9);
					}
				}
		
				if (selectionOn == 3) {
					if (minCustomerNo != -1) {
						sc.addCondition("customernumber", 4, minCustomerNo, 9);
					}
					if (maxCustomerNo != -1) {
						sc.addCondition("customernumber", 5, maxCustomerNo, 9);
					}
					if (minDistributionPointNo != -1) {
						sc.addCondition("distributionpointnumber", 4, minDistributionPointNo, 9);
					}
					if (maxDistributionPointNo != -1) {
						sc.addCondition("distributionpointnumber", 5, maxDistributionPointNo, 9);
					}
				}
		
				try {
					// A failure to load notes or to resolve the target status ID ends the run
					// before anything is cancelled.
					packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return;
				}
		
		
				long statusId = 0;
				try {
					// This is the ID of packing note status "40", which the canceller receives for
					// each cancelled note.
					statusId = HelperService.getIDByCode("STATUS","STATUS_ID", "STATUSTYPE", "PN", "CODE", "40");
				}
				catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return;
				}
		
				if ((packingNotes == null) || packingNotes.isEmpty()) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
					proxyPL.endProcess(getSession());
					return;
				} else {
					// Builds a separator line of 90 dashes.
					StringBuilder result = new StringBuilder("-");
					while(result.length()<90) {
							 
							ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {"-"});
						}
					String line = result.toString();	
					proxyPL.setMessage(line);		
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message103"));
					proxyPL.setMessage(line);
					for (Iterator it = packingNotes.iterator(); it.hasNext();) {
								
								PackingNote pn = (PackingNote) it.next();
								List pnlArray = pdPackingNoteLine.loadAll(pn.getID());
								try {
									boolean isPNAlreadyInvoiced = false;
									if (pnlArray != null && !pnlArray.isEmpty()) {
										isPNAlreadyInvoiced =  Main.getBean(DeliveryNoteCancelLinesProcessing.class).existsAnyPackingNoteLineInvoiced(pnlArray);
									}
									
									// Invoiced notes are reported and skipped. Notes that fail
									// checkPackingNote are skipped silently, as are notes being
									// processed at another workstation.
									if (isPNAlreadyInvoiced ){
										proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
									}
									
									if(!isPNAlreadyInvoiced && deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,
											minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode,businessunitID)) {
										
										if(pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null && pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID())
										{
											proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " "
														+getResourceBundle().getString("msgPNProcessByAnotherWS"));
											continue;
										}
								
										
									}
									else
									{
										continue;
									}
								}
								catch (Exception e) {
									ExceptionHandlerServer.handle(e);
									continue;
								}
					
								
								
								try {
									// A failed cancel is logged and the loop continues, but that
									// note still counts in nrRecords.
									Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusId, restoreDV);
									
									if (pnlArray != null) 
										Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlArray);
									
									// Route controls are collected without duplicates and
									// refreshed once each after all notes have been processed.
									if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
										routeControls.add(pn.getRouteControl());
									}
								} catch (Exception e) {
									proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancell") + " "
											+ pn.getNoteNumber());
									ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancell"));
								}
				
								nrRecords++;
							}
				
				for (Iterator it = routeControls.iterator(); it.hasNext();) {
								RouteControl rc = (RouteControl) it.next();
								pdRouteControl.updateRouteControlPackingStatus(rc);
							}
				proxyPL.setMessage(line);
				proxyPL.setMessage(
						nrRecords + " " + 
						getResourceBundle().getString("proxyPL_Message111") + 
						"");
				}
				
		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(
					nrRecords + " " +
					getResourceBundle()
					.getString("proxyPL_CancelledMessage"));
			return;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			proxyPL.endProcess(getSession());
		}
		
	}
	
}
