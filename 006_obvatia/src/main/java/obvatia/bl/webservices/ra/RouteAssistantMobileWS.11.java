package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 *  Processes route transactions related to stops, such as "arrive", "depart", "undeliverable", "change gps coordinates". 
	 * 
	 * @param allStopTransDTO	{@link List} of TransactionDTO. 
	 * @throws WebServicesException
	 */
	@SuppressWarnings("deprecation")
	private void processStopTransactions(List<TransactionDTO> allStopTransDTO, List<DTORouteSystemUserManager> systemUserManagers) throws WebServicesException{
		List<Long> routeControlIDs = new ArrayList<Long>();
		if ( allStopTransDTO != null ){
			// routeControlIDs stays an empty list for null input, so the later steps get an empty
			// list rather than null.
			routeControlIDs = allStopTransDTO.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
		}
		storeStopTransactions(allStopTransDTO);
		processNewContactPersonTransactions(allStopTransDTO, routeControlIDs);
		
		// Proof Of Visit
		RAMobileProofOfVisit raMobileProofOfVisit = Main.getBean(RAMobileProofOfVisit.class);
		raMobileProofOfVisit.processPovTransactions(routeControlIDs);
		
		// exported signatures and images
		processStopDeliverySignatureTransaction(routeControlIDs);
		
		ArrayList<RouteTransaction> approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> gpsTransactions = new ArrayList<RouteTransaction>();
		
		try{
			SelectionCriteria sc = new SelectionCriteria();
			// Reads only unprocessed transactions (status 0) whose type ID is bounded by 200 and
			// 299 (200 + 99). This covers the stop types handled in the switch below.
			sc.addCondition("processedStatus", 1, 0L, 9);
			sc.addCondition("routeTransactionType", 4, 200L, 9);
			sc.addCondition("routeTransactionType", 5, 200L + 99L, 9);
			// Without route IDs the query is skipped and approvedRouteTransactions stays null, so
			// the method only logs that nothing was found.
			if(!routeControlIDs.isEmpty()){
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
				approvedRouteTransactions = pdRouteTransaction.getCollection(sc);
			}
		}catch(Exception e){
			// A retrieval error is logged and not rethrown, and processing goes on as if nothing
			// was found.
			writeError("Error retrieving stop transaction", e);
		}
		
		if(approvedRouteTransactions == null || approvedRouteTransactions.isEmpty()){
			writeMessage("No Stop Transactions found to import!");
		}else{
			// Saved so it can be restored after the stops' units have been set on the session.
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();
			try {
				// pull out GPS coordinate transactions to special list ----------------
				RouteTransaction routeTransaction;
				// GPS coordinate changes (type 209) are taken out of the list and handled first.
				// Removing them through the iterator keeps the main loop below from seeing them
				// again.
				Iterator<RouteTransaction> itr = approvedRouteTransactions.iterator();
				while (itr.hasNext()) {
					routeTransaction = itr.next();
					if (routeTransaction.getRouteTransactionType().getID() == 209L) {
						gpsTransactions.add(routeTransaction);
						itr.remove();												
					}
				}

				// process gps transactions info				
				processGPSTransactions(gpsTransactions);
				
				itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans;
				// Declared outside the loop, so stop, customer and stopID carry over between
				// transactions. A transaction with neither a customer link nor a stop reuses those
				// of the previous one, and stopID stays 0 until the first transaction that has a
				// stop.
				Stop stop = new Stop();
				Customer customer = new Customer();
				BusinessUnit stopBU;
				long stopID = 0;
				while (itr.hasNext()){
					routeTrans = itr.next();
					// A customer link takes precedence over the stop; in that case stop and stopID
					// are not updated.
					if(routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						customer.setID(routeTrans.getCustomerLink().getID());
					}else if(routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = routeTrans.getStop();	
						pdStop.loadInfo(stop);
						stopID = stop.getID();
						customer = stop.getCustomer();
					}
					pdCustomer.loadInfo(customer);
					
					stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
					// The session's business unit follows the stop being handled, but only once a
					// stop has been seen. The device's own unit is put back after the container
					// transactions.
					if(stopID != 0){
						session.setBusinessUnit(stopBU);
						if (session.getCurrentBusinessUnit() != null)
							session.getCurrentBusinessUnit().setPlant(plant);
					}
					
					SysUserProfile sysUserProfile = null;
					try {
						// sysUserProfile stays null when the ID is not positive or loading fails,
						// and the handlers receive it as it is.
						if (routeTrans.getSystemUserID() > 0) {
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(sysUserProfile);
						}
					}catch (Exception e) {
						writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
					}
					
					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					pdRouteTransactionType.load(routeTransactionType);
					
					switch ((int)routeTransactionType.getID()) {
						case 200:
							{
								writeMessage("For stop nr "+stop.getStopNumber()+", stopID "+stop.getID()+"  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
						
								// timestamp of arrival
								stop.setArrivalTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));								
								stop.setTravelMinutes((int)routeTrans.getNumberValue1());
								// Arrival clears the reason code. A numberValue2 greater than 0 is
								// taken as a no-scan reason code ID; otherwise the no-scan reason
								// is cleared.
								stop.setReasonCode(null);
								if(routeTrans.getNumberValue2()>0){									
									stop.setNoScanReasonCode(new ReasonCode(routeTrans.getNumberValue2()));
								}else{
									stop.setNoScanReasonCode(null);
								}								
								pdStop.storeInfo(stop);
								// 1, 2 and 3 are passed to storeStopGPSData for arrive, depart and
								// undeliverable respectively.
								storeStopGPSData(stop, 1, routeTrans);
								writeMessage("Store stop: stop ID =  "+stopID+" ArrivalTime = "+stop.getArrivalTime()+" TravelMinutes = "+stop.getTravelMinutes(), 1);						
							}
							break;
						case 201:
							{
								writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
								// timestamp of departure
								stop.setDepartureTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));								
								stop.setVisitMinutes((int)routeTrans.getNumberValue1());
								stop.setReasonCode(null);
								pdStop.storeInfo(stop);
								storeStopGPSData(stop, 2, routeTrans);
								writeMessage("Store stop: stopID =  "+stopID+" DepartureTime = "+stop.getDepartureTime()+" VisitMinutes = "+stop.getVisitMinutes(), 1);						
							}
							break;
							
						case 202:
							{
								// This logs the stop's previous reason code; the one from the
								// transaction is set further down.
								writeMessage("Process Undeliverable: stopID =  "+stopID+" ReasonCodeID = "+(stop.getReasonCode()!=null ? stop.getReasonCode().getID() : "-1"), 1);
								
								// timestamp of arrival and departure
								stop.setArrivalTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
								// An undeliverable stop has no visit, so departure equals arrival
								// and visit minutes are 0.
								stop.setDepartureTime(stop.getArrivalTime());
								stop.setTravelMinutes((int)routeTrans.getNumberValue1());
								stop.setVisitMinutes(0);
								stop.setReasonCode(routeTrans.getReasonCode());
								if(hasKNTModuleActive){
									stop.setEmailStatusCNTUsageRpt(0);
								}
								pdStop.storeInfo(stop);
								storeStopGPSData(stop, 3, routeTrans);
								makeInvoicesLinkedToStopUndeliverable(stop);
								// Packing notes and Straight & Even Return deliveries are reset
								// only when settlement is not active.
								if(!isSettlementActive()){
									//Clear packing notes for a possible settlement, linked to the stop for which 
									//it is received an undeliverable message update 
									pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
									//Restore the available deliveries for the Straight & Even Return Contract
									//associated to the stop for which the undeliverable message update 
									pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
								}
								writeMessage("Store stopID =  "+stopID+" ArrivalTime=DepartureTime = "+stop.getArrivalTime()+" ReasonCodeID = "+(stop.getReasonCode()!=null ? stop.getReasonCode().getID() : "-1"), 1);
								
							}
							break;
							
						case 203:
						case 208:
						case 217:
							processMoveStopTransactions(routeTrans, stop, customer);
							break;
	
						case 204:
							processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile, systemUserManagers);
							break;
							
						case 205:
							processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
							break;				
							
						// unload to / pick up from cart, processed after all other transactions
						case 212:
						case 213:
							unloadAndPickupCartTransactions.add(routeTrans);
							break;
						// update contact person
						case 215:
							try {
								ContactPerson contactPerson;
								ContactPersonFunction contactPersonFunction = null;
								try {
									// numberValue1 is the contact person ID and numberValue3 the
									// function ID. stringValue1 to 4 become name, phone, mobile
									// phone and e-mail.
									contactPerson =  new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(contactPerson);
								}catch (Exception e) {
									writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
									// This break leaves the switch, not only the try. The contact
									// person stays unchanged, but the transaction is still marked
									// processed below.
									break;
								}
								try {
									contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
									pdContactPersonFunction.load(contactPersonFunction);
								}catch (Exception e) {
									writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
									break;
								}
								contactPerson.setName(routeTrans.getStringValue1());
								contactPerson.setPhone(routeTrans.getStringValue2());
								contactPerson.setMobilePhone(routeTrans.getStringValue3());
								contactPerson.setEMail(routeTrans.getStringValue4());
								contactPerson.setContactPersonFunction(contactPersonFunction);
								pdContactPerson.store(contactPerson);
							} catch (Exception e) {
								writeError("Error updating contact Person for stopID " + stopID, e);
							}
						break;
						
						// contact person replaced by another one
						case 216:
							try {
								// numberValue1 is the replaced contact person; a value of 0 or
								// less makes this transaction do nothing.
								if(routeTrans.getNumberValue1() > 0){
									ContactPerson contactPerson =  new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(contactPerson);
									
									//update the references for the old contact person
									pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									
									// The old contact person is deactivated only after all
									// references have been moved to the replacement
									// (numberValue3). An exception in any of those updates skips
									// the deactivation.
									contactPerson.setActive(false);
									pdContactPerson.store(contactPerson);
								}
							} catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}
							break;
						case 221:
							writeMessage("For delivery point id "+routeTrans.getNumberValue1()+" process STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE transaction!", 1);
							processAddDeliveryPointImageTransaction(routeTrans);
							break;
							
						case 222:
							writeMessage("For delivery point id "+routeTrans.getNumberValue1()+" process STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE transaction!", 1);
							processDeleteDeliveryPointImageTransaction(routeTrans);
							break;
					}
					// mark route transaction as processed
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				}			
				//sort unloadAndPickupCartTransactions in order of create on device
				Collections.sort(unloadAndPickupCartTransactions, (o1,o2)->
							(o1 != null && o2 != null)
								?o1.getPdaCreationTimestamp().isAfter(o2.getPdaCreationTimestamp()) 
									? 1
									: -1
								: 0);
				// Unload and pick-up run after all other transactions of the batch, in order of
				// their creation time on the device. 212 is unload and 213 is pick-up, and each
				// needs a stop.
				for (RouteTransaction rt: unloadAndPickupCartTransactions) {
					if(212L ==  rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(rt,rt.getStop().getID());
					}else {
						processContainerTransactionPickUp(rt, rt.getStop().getID());
					}
				}
				session.setBusinessUnit(mobileDeviceBU);
			}catch(RuntimeException re) {
				writeError("Error while processing Stop Transactions", re);
				throw new WebServicesException("999", re);
			}catch(Exception e) {
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999", e);
			}finally {
				writeMessage("END processing Stop Transactions ");
			}
		}
	}

	private void processGPSTransactions(List<RouteTransaction> gpsTransactions) throws ServerArchipelException { 
		Stop stop;
		// An exception here is not caught in this method. In processStopTransactions it ends the
		// whole batch as a WebServicesException before any other transaction is marked processed.
		for (RouteTransaction routeTransaction : gpsTransactions) {
			stop = routeTransaction.getStop();
			pdStop.loadStopForGPSTransactions(stop);			
			writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);			
			processStopChangeGPSCoordinatesTrans(routeTransaction, stop, stop.getCustomer().getID());			
		}		
	}

	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try {
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setStop(routeTrans.getStop());
			contact.setSystemUserID(routeTrans.getSystemUserID());	
			// Both 0 and -1 clear the resolution.
			contact.setContactResolution(routeTrans.getNumberValue4() != 0 && routeTrans.getNumberValue4() != -1 ? new ContactResolution(routeTrans.getNumberValue4()) : null);
			// Only the date part is compared, so a new time on the same day leaves the follow-up
			// date unchanged. A missing date resets it to the ABS maximum timestamp.
			if (routeTrans.getDateValue1() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), Date.valueOf(routeTrans.getDateValue1().toLocalDate())) != 0) {
				contact.setFollowUpDate(Timestamp.valueOf(routeTrans.getDateValue1()));
				contact.setDefaultFollowUpDateChanged(true);	
			} else if (routeTrans.getDateValue1() == null) {	
				contact.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
			}									
			// Device status 2 or 3 becomes 3. Status 4 becomes 4 with completion data when
			// contactStatuses is 1, otherwise 6 with close data. Any other value keeps the current
			// status.
			if(routeTrans.getNumberValue6() == 3 || routeTrans.getNumberValue6() == 2) {
				contact.setStatus(3);
			}else if(routeTrans.getNumberValue6() == 4) {
				if(contactStatuses == 1) {
					contact.setStatus(4);
					contact.setCompletedDate(routeTrans.getTimestamp());
					contact.setCompletedByUser(sysUserProfile);	
					contact.setCompletedByUserName(sysUserProfile.getFullName());	
					//check if Follow up date is set and if contact Resolution is set
					//Contact passes to Completed , received from RA , so only the default Contact Resolution is applied
					if(contact.getFollowUpByUser() == null && contact.getFollowUpDate() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), ABSDateUtils.getABSMaxDate()) == 0) {
						contact.setContactResolution(pdContactResolution.getDefaultContactResolution());
					}
				}else {
					contact.setStatus(6);
					contact.setCloseDate(routeTrans.getTimestamp());
					contact.setClosedByUser(sysUserProfile);			
					contact.setClosedByUserName(sysUserProfile.getFullName());
				}
			}
			contact.setInProgressDate(routeTrans.getTimestamp());
			contact.setInProgressByUser(sysUserProfile);
			// sysUserProfile is used here without a null check. When it is null, the catch below
			// logs the exception and the contact is not stored.
			contact.setInProgressByUserName(sysUserProfile.getFullName());
			// Existing notes are loaded first so createFollowUpNote appends to the full list. A
			// note is also added when only the follow-up date changed, and it then takes
			// stringValue2 as it is.
			if ((routeTrans.getStringValue2() != null && !routeTrans.getStringValue2().isEmpty()) || contact.isDefaultFollowUpDateChanged()) {
				contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));				
				createFollowUpNote(routeTrans, sysUserProfile, contact);
				contact.setNewFollowUpNoteAdded(true);
			}
			if ( routeTrans.getNumberValue1() > 0 ) {
				contact.setContactPerson(new ContactPerson(routeTrans.getNumberValue1()));
				pdContactPerson.loadInfo(contact.getContactPerson());
			}
			pdContact.store(contact);
		} catch (Exception e) {
			writeError("Error updating contact for stopID " + stopID, e);
		}		
	}
	
	/**
	 * Adds a new follow-up note, built from the route transaction, to the contact's follow-up notes list.
	 */
	private void createFollowUpNote(RouteTransaction routeTrans, SysUserProfile sysUserProfile, Contact contact) {
		ContactFollowUpNote contactFollowUpNote;
		contactFollowUpNote = new ContactFollowUpNote();
		contactFollowUpNote.setContact(contact);
		contactFollowUpNote.setCreationTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
		contactFollowUpNote.setCreatedByUserFullName(sysUserProfile.getFullName());
		contactFollowUpNote.setCreatedByUserName(sysUserProfile.getName());
		contactFollowUpNote.setCreatedByUserID(sysUserProfile.getID());
		contactFollowUpNote.setNote(routeTrans.getStringValue2());
		contactFollowUpNote.setSystemUserID(sysUserProfile.getID());
		contactFollowUpNote.setSystemUserName(sysUserProfile.getName());
		contactFollowUpNote.setTimestamp(routeTrans.getTimestamp());
		contactFollowUpNote.setDbFlag('I');	
		contact.getFollowUpNotesList().add(contactFollowUpNote);
	}

	private boolean isInvoiceHeaderLocked(long invoiceHeaderID) throws Exception {

		return hasAUSCustomModule && pdInvoiceHeader.isInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeaderID);

	} // end of method: isInvoiceHeaderLocked()

}
