package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * For every stop, look in RouteTransactions (type
	 * STOP_TRANSACTION_SIGNATURE, processedStatus = 0) and create
	 * delivery signature
	 * 
	 * @param routeControlIDs
	 */
	private void processStopDeliverySignatureTransaction(List<Long> routeControlIDs)  {
		ArrayList deliverySignTransactions = null;
		
		try {						
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			// An empty list means no route control filter, so every unprocessed signature
			// transaction is picked up.
			if (!routeControlIDs.isEmpty()) {
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
			}
			deliverySignTransactions = pdRouteTransaction.getCollection(sc);
			InternalImage signature = null;
			Iterator itr = null;
			RouteTransaction delivSignTrans = null;
			Stop stop = null;
			long stopID = 0;
			
			if (deliverySignTransactions == null || deliverySignTransactions.isEmpty() ) {
				return;
			}

			itr = deliverySignTransactions.iterator();			
			while (itr.hasNext()) {
				delivSignTrans = (RouteTransaction) itr.next();
				stop = null;
				stop = delivSignTrans.getStop();
				// The stop is loaded before its ID and number are read, because the transaction
				// holds only a reference.
				pdStop.loadInfo(stop);
				stopID = stop.getID();
				writeMessage("For stop nr "+ stop.getStopNumber() +" stopID "+stop.getID() + "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
							 1);

				signature = null;
				if (delivSignTrans.getSignatureImage() != null) {
					signature = new InternalImage();
					signature.setInternalImageSize(delivSignTrans.getSignatureImage().length);
	                signature.setInternalImageData(delivSignTrans.getSignatureImage());
				}

				DeliverySignature deliverySignature = null;
				
				try {
					deliverySignature = new DeliverySignature();
	
					deliverySignature.setStop(new Stop(stopID));
					deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());
					deliverySignature.setBarcode(null);
					deliverySignature.setScannedYN(false);
					// A missing PDA creation time throws here and is handled like any other
					// signature failure.
					deliverySignature.setScanTimestamp(Timestamp.valueOf(delivSignTrans.getPdaCreationTimestamp()));
					deliverySignature.setSignature(signature);
					pdStop.createStopSignature(deliverySignature);
				}
				catch (Exception sqlEx) {
					// A failed signature does not stop the packing note update below.
					writeError("Failed to create or update deliverysignature ", sqlEx);
				}
				
				updatePNDelSignature(delivSignTrans, stopID);
			} // end while
		}
		catch (Exception e) {
			writeError("Error processing Delivery Signature transaction",e);
		}
	}
	
	private void updatePNDelSignature(RouteTransaction delivSignTrans, long stopID) {
		try {
			// The packing notes are only touched when string value 2 carries a value.
			if (delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty()) {
				pdPackingNote.updatePackingNoteSignatureForDelNotes(stopID,delivSignTrans.getStringValue2());
			}
		} 
		catch (Exception ex) {
			writeError("Failed to update packingnote signature delivery for stopID "+stopID, ex);
		} 
	}
	
	private void processStopChangeGPSCoordinatesTrans(RouteTransaction gpsTrans, Stop stop, long customerID)  {
		try {
			DeliveryPoint dp = stop.getDeliveryPoint();
			if (dp != null) {
				// -1 marks the ID that is not used: the delivery point when present, otherwise the
				// customer.
				pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);	
			}
			else {
				// no delivery point: store the coordinates for the customer
				pdDeliveryPoint.updateGPSCoordinates(-1L, customerID, gpsTrans);
			}
			
			// Reached only when the coordinate update succeeded. Otherwise the GPS transaction
			// keeps its status.
			createDeliverySignatureGPS(gpsTrans, stop.getID());
		}
		catch (Exception e) {
			writeError("Error processing Change GPS coordinates transaction",e);
		}
	}
	
	private void createDeliverySignatureGPS(RouteTransaction gpsTrans, long stopID) {
		DeliverySignature ds = null;
		try {
			ds = new DeliverySignature();
			ds.setStop(new Stop(stopID));
			ds.setGpsWidth(gpsTrans.getStringValue1());
			ds.setGpsLength(gpsTrans.getStringValue2());
			// LocalDate.toString gives the ISO form, e.g. 2000-01-31. A missing date value throws
			// and marks the transaction as failed.
			ds.setGpsTime(gpsTrans.getDateValue1().toLocalDate().toString()); // set only the date
			
			pdStop.createStopSignature(ds);
			writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stopID, 1);
			// 2 marks success and 3 failure. The processed time is stored in both cases.
			gpsTrans.setProcessStatus(2);			
		}
		catch (Exception ex) {
			writeError("Failed to create or update deliverysignature ", ex);
			gpsTrans.setProcessStatus(3);
		} 

		// update route transaction status
		try {
			gpsTrans.setProcessedTimestamp(LocalDateTime.now());
			pdRouteTransaction.store(gpsTrans);
		}
		catch (Exception e) {
			writeError("Failed to update status of GPS Transaction with ID=" + gpsTrans.getID() + " for stopID=" + stopID, e);
		}
	}
	
	/**
	 * Mark the route controls as downloaded to the pocket PC
	 */
	private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList) {
		if (routeControlDTOList == null || routeControlDTOList.isEmpty()) {
			return;
		}
		
		ListIterator <RouteDTO> itRouteControl = routeControlDTOList.listIterator();	
		RouteControl routeControl = null;
		RouteDTO routeDTO = null;
		while (itRouteControl.hasNext()) {
			routeDTO = itRouteControl.next();
			// Each route is handled on its own. A failure is logged and the next route is still
			// marked.
			routeControl = new RouteControl(routeDTO.getOriginalRouteID());
			try {				
				pdRouteControl.loadInfo(routeControl);
				routeControl.setPocketPCStatus(1);
				pdRouteControl.storeInfo(routeControl);
				
				writeMessage(" Route "+routeDTO.getRouteNumber() + (hasRouteSorting ? "with code " + routeDTO.getRouteCode() : "") + " for " +  sdftLogUS.format(ABSDateUtils.fromLongToDate(routeDTO.getDrivingDate())) + " successfully downloaded ");
			}
			catch (Exception e) {
				writeError("Error when update route control for routecontrolID ! " + routeDTO.getOriginalRouteID() + " error msg" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Change the stay of a container
	 */
	private void setStatusForContainerScanTransactions(RouteTransaction routeTrans, Timestamp scanDateTime, Container container, int containerAndroidStay) throws ServerArchipelException {
		try {
			pdContainer.loadInfo(container);			
			Stay stay = new Stay(appServerCache.getStayID(2, containerAndroidStay, session.getLocale()));
	       	
			// if a later container scan exists, take over its previous stay and set the new stay on that scan
			ContainerScan nextContainerScan = pdContainerScan.getNextContainerScan(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()),container.getPrimaryID());
			if (nextContainerScan != null) { 				
				container.setPrevStay(nextContainerScan.getPrevStay());
				pdContainerScan.updateNextContainerScan(nextContainerScan.getID(),stay.getID());
			}
			else {
				container.setPrevStay(container.getStay());
			}
			
			container.setStay(stay);
			container.setStayChangeDate(scanDateTime);

			// For type 213 the distribution point is loaded first, because the link for the last
			// distribution point is built from it before it is cleared. The days since the last
			// out scan are then added to the previous days at customer.
			if (routeTrans.getRouteTransactionType().getID() == 213L) {
				if (container.getDistributionPoint() != null){
					pdDistributionPoint.load(container.getDistributionPoint());
				}
				
				container.setLastDistributionPoint(container.getDistributionPoint() != null ? container.getDistributionPoint().makeDistributionPointLink() : null);
				container.setDistributionPoint(null);
				container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
			}
	        }
		catch (Exception e) {
			writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + routeTrans.getStop().getID());
		}
	}
	
	/**
	 * Create container scan
	 */
	private void createContainerScanTransaction(RouteTransaction routeTrans, long stopID, Long packingNoteContainerID, Container container, long transactionType) {		
		try {
			ContainerScan containerScan = container.makeScan(session.toUserSession(), transactionType);
			// The last business unit takes precedence over the container's own business unit. If
			// neither is set, the scan keeps what makeScan gave it.
			if (container.getLastBusinessUnit() != null) {
				containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
			}
			else if (container.getBusinessUnit() != null){
				containerScan.setBusinessUnit(container.getBusinessUnit());
			}

			containerScan.setScanTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
			pdContainerScan.create(containerScan);
			// Reread after the scan is created. Stay and previous stay are copied to the container
			// only when that scan has a previous stay.
			ContainerScan lastContainerScan = pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
			
			if (lastContainerScan.getPrevStay() != null) {
				container.setStay(lastContainerScan.getStay());
			}
			if (lastContainerScan.getPrevStay() != null) {
				container.setPrevStay(lastContainerScan.getPrevStay());
			}
			pdContainer.storeInfo(container);
		}
		catch (Exception e) {
			if (packingNoteContainerID != null){
				writeError("Error creating container scan for packingNoteContainerID " + packingNoteContainerID + ", stopID " + stopID);
			}
			else {
				writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + stopID);
			}
		}
	}
	
	/**
	 * Create Contact for valid customer
	 */
	private void processAddNewContactMessageTransaction(RouteTransaction routeTrans, Customer customer, SysUserProfile sysUserProfile, List<DTORouteSystemUserManager> routeSystemUserManagers) throws ServerArchipelException {
		if (customer == null) {
			return;
		}
		CustomerLink customerLink = null;					
		BusinessUnit defaultBU = null;
		ContactPerson contactPerson = null;		
		try {
			customerLink = new CustomerLink(customer.getID());
			defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID());
			contactPerson = new ContactPerson(routeTrans.getNumberValue8());
			pdContactPerson.loadInfo(contactPerson);
		}
		catch (Exception e) {
			writeError("Error retrieving info for creating contact for customerID" + customer.getID(), e);
			return;
		}
		
		try {
			Contact contact = new Contact();
			contact.setCustomerLink(customerLink);
			contact.setBusinessUnit(defaultBU);
			contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
			contact.setSystemUserID(routeTrans.getSystemUserID());
			contact.setNewDate(routeTrans.getTimestamp());
			// Call numbers come from a sequence per business unit code. If no default business
			// unit is found, this throws, and no contact is created.
			contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + defaultBU.getCode()));
			contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setStatus(1);
			if (contactPerson != null){
				contact.setContactPersonName(contactPerson.getName());
				contact.setContactPerson(contactPerson);
			}
			if (sysUserProfile != null) {
				contact.setCreatedByUser(sysUserProfile);
				contact.setCreatedByUserName(sysUserProfile.getFullName());
			}
			// Type 350 prefixes the notes with number value 10 and string value 2, followed by a
			// newline.
			contact.setContactNotes((routeTrans.getRouteTransactionType().getID() == 350L ? routeTrans.getNumberValue10() + " " + routeTrans.getStringValue2() + "\n" : "") + routeTrans.getStringValue1());
			contact.setShowOnRouteAssistant(true);
			contact.setPriority(1);
			contact.setStop(routeTrans.getStop());
			if (hasUNFCustomModule) {
				contact.setFollowUpByUser(null);
				contact.setFollowUpByUserName(null);
				contact.setFollowUpByRoute(true);
			}
			else {
				setFollowUpByUserForNewMessage(routeTrans, routeSystemUserManagers, contact);
				contact.setFollowUpByRoute(false);
			}
			
			// Without a date on the transaction, the follow-up falls back to the max timestamp.
			// The hour override below applies to that fallback too.
			contact.setFollowUpDate(routeTrans.getDateValue1() != null ? Timestamp.valueOf(routeTrans.getDateValue1()) : ABSDateUtils.getABSMaxTimestamp());
			if (contactFollowUpTime > 0) {
				contact.setFollowUpDate(getTimestampForContactFollowUp(contact.getFollowUpDate(), contactFollowUpTime));
			}
			if (routeTrans.getNumberValue3() > 0) {
				contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));
			}
			contact.setLinkContactCustomerList(new ArrayList());
			contact.setCheckBeforeRouteStart(contactCheckRouteStart);
			contact.setBlockDepartureOnStop(contactBlockStopDepart);
			
			long contactID = pdContact.create(contact);
			
			// link the contact to the route control so that it is synched to the route assistant
			routeTrans.setNumberValue11(contactID);
			if (routeTrans.getRouteControl() != null && hasRouteAssistantContactSyncModule()) {
				addNewContactRASynch(contactID, routeTrans.getRouteControl().getID());
			}
		}
		catch (Exception e) {
			writeError("Error creating contact for customerID" + customer.getID(), e);
		}
	}
	
	private void addNewContactRASynch(long contactID, long routeControlID) throws ServerArchipelException {
		ContactDTO newContactDTO = new ContactDTO();
		newContactDTO.setOriginalID(contactID);
		List<ContactDTO> contactDTOList = new ArrayList<ContactDTO>();
		contactDTOList.add(newContactDTO);
		pdContactRASync.addNewContactsRASync(contactDTOList, routeControlID, mobileDevice.getID());
	}
	
	private void setFollowUpByUserForNewMessage(RouteTransaction routeTrans, List<DTORouteSystemUserManager> routeSystemUserManagers, Contact contact) {
		// Needs a route control on the transaction. Otherwise the exception ends contact creation
		// in the caller's catch. findFirst keeps the first match in list order even on a parallel
		// stream.
		DTORouteSystemUserManager dtoRouteSystemUserManager = (DTORouteSystemUserManager)
				routeSystemUserManagers.parallelStream().filter(m -> m.getRouteControlID() == routeTrans.getRouteControl().getID()).findFirst().orElse(null);
		if (dtoRouteSystemUserManager != null) {
			SysUserProfile followUpByUser = new SysUserProfile(dtoRouteSystemUserManager.getSystemUserID());
			followUpByUser.setName(dtoRouteSystemUserManager.getSystemUsername());
			contact.setFollowUpByUser(followUpByUser);
		}
		else {
			contact.setFollowUpByUser(null);
			contact.setFollowUpByUserName(null);
		}
	}
	
	/**
	 * Only the hour is replaced; minutes, seconds and the date are kept. Example: a follow-up at
	 * 14:35 with hoursAfterMidnight 8 becomes 08:35 on the same day. Null in gives null out.
	 */
	private static Timestamp getTimestampForContactFollowUp(Timestamp timestamp, int hoursAfterMidnight) {
		if (timestamp == null) {
			return null;
		}
		Calendar cal = ABSCalendar.getInstance();
		cal.setTime(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, hoursAfterMidnight);
		return new Timestamp(cal.getTime().getTime());
	}
	
	private void processMoveStopTransactions(RouteTransaction routeTrans, Stop stop, Customer customer) throws ServerArchipelException {
		// The stop and customer passed in are reloaded when missing or when they belong to a
		// different stop than the transaction.
		if (stop == null || stop.getID() != routeTrans.getStop().getID()) {
			stop = new Stop(routeTrans.getStop().getID());
			pdStop.loadInfo(stop);
			customer = stop.getCustomer();
			pdCustomer.loadInfo(customer);
		}
		
		long newStopNumber = routeTrans.getNumberValue1();
		boolean stopNumberUpdated = true;
	    
		// detect duplicated stop numbers and set the first free stop number starting from the one declared
		do {
			try {
				stopNumberUpdated = true;
				// if the stop is linked to a route stop, also update the ROUTESTOP row and the future route controls
				if (stop.getRouteStop() != null && routeTrans.getRouteTransactionType().getID() != 208L) {
					pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), Long.valueOf(newStopNumber));					
					pdRouteStop.updateStopNumberForFutureRouteControls(stop.getRouteStop().getID(), stop.getID(), pdRouteControl.getDrivingDate(stop.getRouteControl().getID()),
					 	  											   newStopNumber);
				}
				// update the stop
				if (routeTrans.getRouteTransactionType().getID() != 203L) {
					pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), Long.valueOf(newStopNumber));
				}							
			}
			catch (UniqueConstrainedException uce) {
				newStopNumber++;
				stopNumberUpdated = false;
			}
		} while (stopNumberUpdated == false);
		
		// Logged only when the number had to be moved, with the declared number, the customer
		// number and the number finally used.
		if (routeTrans.getNumberValue1() != newStopNumber) {
			writeError(MessageFormat.format(res.getString("duplicatedStopNumberError"), routeTrans.getNumberValue1(), String.valueOf(customer.getNumber()), newStopNumber));
		}
	}
	
	/**
	 * Process a lost garment and replacement transaction
	 * @throws ServerArchipelException 
	 */
	private void processLossReplaceWearerInventory(RouteTransaction rt, int settingActivateReplacementFlag) throws ServerArchipelException {	
		// Only type 313 is handled. Any other type returns without changing its status.
		if (rt.getRouteTransactionType().getID() != 313L) {
			return;
		}		
		
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
		String msgProcessingScanGarment = routeOrderTransProcessing.processLossReplacementTrans(rt, settingActivateReplacementFlag);		
		// An empty message means success. Otherwise the message is logged and stored with the
		// error status.
		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
			pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), msgProcessingScanGarment);
		}
		else {
			pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);					
		}
	}
	
	/**
	 * Add message for transfer wearer
	 * @param systemUserManagers 
	 * @throws ServerArchipelException 
	 */
	private void processWearerTransferTransaction(RouteTransaction routeTrans, List<DTORouteSystemUserManager> systemUserManagers) throws ServerArchipelException {		
		Customer customer = new Customer();
       	// The customer ID is set only for a positive link ID.
       	if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
       		customer.setID(routeTrans.getCustomerLink().getID());
       	}
       	
		pdCustomer.loadInfo(customer);
		
		SysUserProfile sysUserProfile = null;
		try {
			// A user is loaded only for a positive ID. A load failure is logged, and the contact
			// is then created without a creator.
			if (routeTrans.getSystemUserID() > 0) {
				sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
				pdSYSUser.loadInfo(sysUserProfile);
			}
		} 
		catch (Exception e) {
			writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
		}
		
		processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile, systemUserManagers);
	}	
	
	/**
	 * When the Vertex tax module is active, keep only invoices with tax status 2
	 */
	public List<InvoiceDTO> filterInvoicesForVertex(List<InvoiceDTO> invoicesPerStop) {
		// With the module off, the same list is returned. With it on, a new filtered list is
		// returned.
		if (hasVertexTaxModule) {
			invoicesPerStop = invoicesPerStop.stream().filter(inv -> inv.getTaxStatus() == 2).collect(Collectors.toList());
		}		
		return invoicesPerStop;
	}
}
