/*
 * Pulls Oracle Teleservices records into an import table, then turns each unprocessed import row
 * into contact data. For each row, any EMAILID numbers in the cleaned note text first update the
 * matching export rows and mark the row processed. Rows still unprocessed either update an
 * existing contact and add a follow-up note, or create a new contact plus its CONTACTTELESERVICES
 * link. Helpers signal failure by setting the contact's ID to -1, which processContact reads to
 * leave the row unprocessed for a later run. When the Route Assistant Firebase module is present,
 * one sync request is then created per route control reported as not synced.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactCategory;
import obvatia.dal.applicationaccess.PDContactCause;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDContactFollowUpTeleservice;
import obvatia.dal.applicationaccess.PDContactRASync;
import obvatia.dal.applicationaccess.PDContactTeleservices;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.PDTeleservicesImport;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service; getIDByCode and runThroughProxy are not declared in this class, so they
 * come from the MethodObject interface it implements.
 */
@Service
public class ContactTeleServicesProcessing implements MethodObject {

	/**
	 * Checked with a plain contains on the upper-cased note text before the regex runs, so notes
	 * without it never compile the pattern.
	 */
	private static final String EMAILID_DETAIL_NOTE = "EMAILID";
	/**
	 * Captures the digit run after EMAILID and at least one whitespace character: "EMAILID 42"
	 * yields 42, while "EMAILID42" yields no match.
	 */
	private static final String REGEX_MATCH_ALL_NUMBERS_AFTER_EMAILID = "EMAILID\\s+(\\d+)";
	public static final String ORACLE_TELESERVICES_NAME = "Oracle Teleservice";
	
	private PDContact pdContact ;
	private PDContactCategory pdContactCategory ;
	private PDContactCause pdContactCause;
	private PDContactTeleservices pdContactTeleservices;
	private PDCustomer pdCustomer;
	private PDTeleservicesImport pdTeleservicesImport;
	private PDTeleservicesExport pdTeleservicesExport;
	private PDContactFollowUpNote pdContactFollowUpNote;
	private PDContactRASync pdContactRASync ;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDContactFollowUpTeleservice pdContactFollowUpTeleservice;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Both steps share one new transaction that is committed at the end; cleaning starts only
	 * after the import returns, and an exception from either step reaches the caller.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void processBringAndCleanTeleservicesData(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		processingLog.addMessageLinePlusNewLine("Start teleservice import process");
		pdTeleservicesImport.processBringDataFromTeleservicesOracleIntoDB(processingLog);
		processingLog.addMessageLinePlusNewLine("End teleservice import process");
		processingLog.addMessageLinePlusNewLine("Start data cleaning process");
		pdTeleservicesImport.cleanTeleserviceEmailData();
		processingLog.addMessageLinePlusNewLine("End data cleaning process");
	}
	
	/**
	 * Not annotated itself; each row's work runs in the REQUIRES_NEW methods that
	 * processTeleservicesImportDataIntoContact calls through the proxy.
	 */
	public void processTeleserviceDataIntoContact(ScheduledProcessLogFile processingLog, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Selects import rows by comparing PROCESSED with 0, the value this class uses for a row
		// not yet processed.
		sc.addCondition("PROCESSED", 1, 0L, 9); 
		List<TeleservicesImport> teleservicesImportList = pdTeleservicesImport.<TeleservicesImport>getCollection(sc);
		List<Contact> processedContactList = processTeleservicesImportDataIntoContact(processingLog,teleservicesImportList,oracleTeleServicesSystemUser);
		//--------- Create RA Sync Requests for the processed contact
		processingLog.addMessageLinePlusNewLine("Start creating RA Syncronisation Request for contacts");
		// Only the contacts returned by the processing loop are passed on, so failed rows and
		// contacts with status 6 never lead to sync requests.
		createRaSyncronisationRequest(processingLog, processedContactList);
		processingLog.addMessageLinePlusNewLine("End creating RA Syncronisation Request for contacts");
	}
	
	
	private void createRaSyncronisationRequest(ScheduledProcessLogFile processingLog, List<Contact> processedContactList)
			throws ServerArchipelException {
		
		// Without the Route Assistant Firebase module nothing is created and the contact list is
		// ignored.
		if(hasRAFirebaseModule()) {
			List<Long> processedContactIds = processedContactList.stream().map(Contact::getID).collect(Collectors.toList());
			 List<Long> routeControlSyncRequestIDs = pdRouteAssistantSyncRequest.getRouteControlsThatWereNotSync(processedContactIds);
			 long oldRouteControlID = 0;
			 // Duplicates are found only by comparing with the previous ID, so a route control is
			 // skipped only when its copies sit next to each other in the returned list; for
			 // example [5, 5, 8] creates requests for 5 and 8.
			 for (Long routeControlID : routeControlSyncRequestIDs) {
				 // Check if exists more than one contact for the same route
				 if(routeControlID == oldRouteControlID)
					 continue;
				 oldRouteControlID = routeControlID;
				 processingLog.addMessageLinePlusNewLine("Creating RA Syncronisation Request for routeControlID: " + routeControlID);
				 RouteAssistantSyncRequest raSyncRequest = new RouteAssistantSyncRequest();
				 // The request refers to the route control by ID only, through a RouteControl
				 // built from that ID.
				 raSyncRequest.setRouteControl(new RouteControl(routeControlID)) ; 
				 pdRouteAssistantSyncRequest.create(raSyncRequest);
			 }
		}
		
	}

	/**
	 * Return a List of contacts that were processed in the method
	 * @param processingLog
	 * @param teleservicesImportList
	 * @param oracleTeleServicesSystemUser
	 * @return the processed contacts that are valid and not cancelled
	 * @throws ServerArchipelException
	 */
	public List<Contact> processTeleservicesImportDataIntoContact(ScheduledProcessLogFile processingLog, List <TeleservicesImport> teleservicesImportList, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		
		// Null or empty input returns an empty list before anything is logged.
		if(teleservicesImportList == null || teleservicesImportList.isEmpty())
			return new ArrayList<>();
		// --------  confirm received emails for email notes that were exported
		processingLog.addMessageLinePlusNewLine("Start Processing Teleservices Data into ABSSolute");
		Contact contact;
		List<Contact> contactList = new ArrayList<>();
		for (TeleservicesImport teleservicesImport : teleservicesImportList) {
			// Runs first for every row: a confirmed email ID sets the row's processed flag to 1,
			// and the check below then keeps that row from becoming a contact.
			runThroughProxy(this).confirmEmailReceived(processingLog, teleservicesImport) ;
			if(teleservicesImport.getProcessed() == 0) { // 0 is the value for not yet processed 
				// Called through runThroughProxy(this) rather than directly, like
				// confirmEmailReceived above, so the call reaches the annotated method as a
				// proxied call.
				contact = runThroughProxy(this).processContact(processingLog,teleservicesImport,oracleTeleServicesSystemUser);
				// A contact with ID -1 marks a failed row and is left out of the result, as are
				// contacts whose status is 6.
				if(contact.getID() != -1 && contact.getStatus() != 6)
					contactList.add(contact);
			}
		}
		processingLog.addMessageLinePlusNewLine("End Processing Teleservices Data into ABSSolute");
		return contactList;
	}

	/**
	 * Each call gets its own committed transaction. A contact found by task ID is updated and gets
	 * a follow-up note; otherwise a new contact and its link record are created.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public Contact processContact(ScheduledProcessLogFile processingLog, TeleservicesImport teleservicesImport, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		Contact contact = pdContact.getContactForTeleservices(teleservicesImport.getTaskID());
		if(contact != null) {
			updateContact(processingLog, teleservicesImport, contact, oracleTeleServicesSystemUser);
			createContactFollowUpNote(processingLog, teleservicesImport, contact,oracleTeleServicesSystemUser);
		} else {
			contact = createNewContact(processingLog, teleservicesImport,oracleTeleServicesSystemUser);
			createNewContactTeleservices(processingLog, teleservicesImport, contact);
		}
		// The condition reduces to "ID is not -1, or the customer link is null". The second case
		// is what createNewContact returns when the customer number is unknown, so such a row is
		// marked processed and not retried. Failures that keep a customer link leave the row at 0
		// for the next run.
		if((contact.getID() != -1 || (contact.getID() == -1 && contact.getCustomerLink() == null))) {
			teleservicesImport.setProcessed(1); // Value for processed
			pdTeleservicesImport.setStatusAsProcessed(teleservicesImport);
		}
		return contact;
	}

	/**
	 * Adds one note per Teleservices note ID. An existing note for that ID is logged and skipped
	 * without flagging the contact as failed, so processContact still marks the row processed.
	 */
	private void createContactFollowUpNote(ScheduledProcessLogFile processingLog,
			TeleservicesImport teleservicesImport, Contact contact, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		//---- check if follow up note already exists to avoid duplication
		if(contactFollowUpNoteAlreadyExists(teleservicesImport)) {
			processingLog.addMessageLinePlusNewLine("Contact Follow Up Note already exists for this call number " +contact.getCallNumber() + ", noteID "+teleservicesImport.getNoteID() +" and srNumber "+teleservicesImport.getSrNumber() +"!",2); 
			return;
		}
		// create follow up note to contact
		try {
			ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();
			contactFollowUpNote.setContact(contact);
			// The note's creation time comes from the Teleservices note, while the record
			// timestamp set below is the current local time.
			contactFollowUpNote.setCreationTimestamp(teleservicesImport.getTaskNoteCreationDate());
			contactFollowUpNote.setCreatedByUserName(oracleTeleServicesSystemUser.getName());
			contactFollowUpNote.setCreatedByUserFullName(oracleTeleServicesSystemUser.getFullName());
			contactFollowUpNote.setCreatedByUserID(oracleTeleServicesSystemUser.getID());
			// Each cleaned detail part that is null becomes a single space before joining; for
			// example "Call back" and null give "Call back ".
			contactFollowUpNote.setNote((teleservicesImport.getSrNoteDetails1Clean() == null ? " " : teleservicesImport.getSrNoteDetails1Clean())+(teleservicesImport.getSrNoteDetails2Clean()==null? " ": teleservicesImport.getSrNoteDetails2Clean()));
			contactFollowUpNote.setSystemUserName(oracleTeleServicesSystemUser.getName());
			contactFollowUpNote.setSystemUserID(oracleTeleServicesSystemUser.getID()); 
			contactFollowUpNote.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			pdContactFollowUpNote.create(contactFollowUpNote);
			processingLog.addMessageLinePlusNewLine("Follow up message for call number " +contact.getCallNumber() + ", note ID "+teleservicesImport.getNoteID()+" and srNumber "+teleservicesImport.getSrNumber() +" has been created! ");
			// Create also record for oracle teleservices follow up note;
			ContactFollowUpTeleservice contactFollowUpTeleservices = new ContactFollowUpTeleservice(contactFollowUpNote.getID());
			contactFollowUpTeleservices.setNoteId(teleservicesImport.getNoteID());
			pdContactFollowUpTeleservice.create(contactFollowUpTeleservices);
			processingLog.addMessageLinePlusNewLine("ContactFollowUpTeleservice record created for note ID "+teleservicesImport.getNoteID());
		} catch (ServerArchipelException e) {
			// Errors are logged and swallowed. The ID is reset so that processContact leaves the
			// import unprocessed and it is tried again on the next run.
			contact.setID(-1);
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			processingLog.addMessageLinePlusNewLine("Error while creating follow up note for call number " +contact.getCallNumber() + ", noteID "+teleservicesImport.getNoteID()+" and srNumber "+teleservicesImport.getSrNumber() +"!\r\n"+e.getMessage(),3);
		}
		
	}

	/**
	 * A nonzero CONTACTFOLLOWUPNOTE_ID from the lookup on NOTE_ID counts as existing. A lookup
	 * error is logged and counts as not existing, so the note is then created.
	 */
	private boolean contactFollowUpNoteAlreadyExists(TeleservicesImport teleservicesImport) {
		long contactFollowUpNoteID = 0;
		try {
			contactFollowUpNoteID = getIDByCode("CONTACTFOLLOWUPTELESERVICE", "NOTE_ID", "CONTACTFOLLOWUPNOTE_ID", teleservicesImport.getNoteID());
		} catch (ServerArchipelException e) {	
			contactFollowUpNoteID = 0;
			ExceptionHandlerServer.handleWithLogOnly(e,"Error calling contactFollowUpNoteAlreadyExists for noteID " + teleservicesImport.getNoteID());	
		}  
		return contactFollowUpNoteID != 0;
	}
	
	
	
	/**
	 * Sets priority 3 and the block-departure setting on the contact object, then writes only what
	 * changed: the mapped status through updateContactStatusAndUser and the follow-up date as a
	 * single column. On error the contact ID becomes -1, so processContact leaves the row
	 * unprocessed.
	 */
	private void updateContact(ScheduledProcessLogFile processingLog, TeleservicesImport teleservicesImport, Contact contact, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		boolean contactUpdated =false;
		try {
			contact.setPriority(3);
			contact.setBlockDepartureOnStop(getSSContactBlockStopDepart());
			// The Teleservices status code is mapped to a contact status, and the write happens
			// only when the mapped value differs from the current one.
			if(ContactTeleservicesStatusMappingEnum.getAbsContactStatus(teleservicesImport.getStatusCode()) != contact.getStatus()) {
				contact.setStatus(ContactTeleservicesStatusMappingEnum.getAbsContactStatus(teleservicesImport.getStatusCode()));
				pdContact.updateContactStatusAndUser(contact,oracleTeleServicesSystemUser);
				contactUpdated = true;
			}
					
			// Any nonzero comparison result means the dates differ. The new date is written
			// straight to the FOLLOWUPDATE column and is not set on the contact object.
			if(ABSDateUtils.compareTimestamps(teleservicesImport.getTaskSchEndDate(), contact.getFollowUpDate(), false) != 0 ) { 
				pdContact.updateColumn("CONTACT","FOLLOWUPDATE", contact.getID(), teleservicesImport.getTaskSchEndDate());
				contactUpdated =true;
			}
			
			// Only a changed contact has its CONTACTRASYNC rows removed and gets a log line; an
			// unchanged contact keeps its rows.
			if(contactUpdated) {
				pdContactRASync.removeRecords("CONTACTRASYNC", "CONTACT_ID", contact.getID());
				processingLog.addMessageLinePlusNewLine("Contact updated callNumber= "+contact.getCallNumber()+", Oracle TeleServices taskID = "+teleservicesImport.getTaskID() +" and srNumber = "+teleservicesImport.getSrNumber());
			}
			
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			processingLog.addMessageLinePlusNewLine("Error while updating contact ID " + contact.getID()+ ", noteID "+ teleservicesImport.getNoteID() +" and srNumber "+teleservicesImport.getSrNumber() +"!\r\n"+e.getMessage(),3);
			contact.setID(-1);
		}
	}
	
	/**
	 * Runs in its own committed transaction for each row. The two cleaned detail parts are joined
	 * with the same null-to-space rule as the follow-up note and then upper-cased, so "emailid 42"
	 * also matches.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void confirmEmailReceived(ScheduledProcessLogFile processingLog, TeleservicesImport teleservicesImport) throws ServerArchipelException {
		String srNoteDetailsClean = (teleservicesImport.getSrNoteDetails1Clean() == null ? " " : teleservicesImport.getSrNoteDetails1Clean())+(teleservicesImport.getSrNoteDetails2Clean()==null? " ": teleservicesImport.getSrNoteDetails2Clean());
		srNoteDetailsClean = srNoteDetailsClean.toUpperCase();
		if (srNoteDetailsClean.contains(EMAILID_DETAIL_NOTE)) {
			// match all occurrences of a digit after EMAILID word
			List<String> emailIDOcurrences = new ArrayList<>();
			Pattern pat = Pattern.compile(REGEX_MATCH_ALL_NUMBERS_AFTER_EMAILID);
			Matcher matcher = pat.matcher(srNoteDetailsClean);
		    // Collects every match; for example "EMAILID 42 AND EMAILID 7" gives ["42", "7"], and
		    // each is handled in turn below.
		    while (matcher.find())
		    {
		    	emailIDOcurrences.add(matcher.group(1));
		    }	    
		   for (String emailID : emailIDOcurrences) {
				if(emailID != null && !emailID.isBlank())	
			   		confirmEmailReceived(processingLog, teleservicesImport,emailID);
		   }
		   
		}
	}


	/**
	 * Updates the export row named by one email ID and marks the import row processed. A
	 * ServerArchipelException is logged and swallowed, and this ID then leaves the row's processed
	 * flag unchanged.
	 */
	private void confirmEmailReceived(ScheduledProcessLogFile processingLog,
			TeleservicesImport teleservicesImport, String emailID) throws ServerArchipelException {
		try {
			// The captured digits fit a long unless the run is too long; in that case parseLong
			// throws NumberFormatException, which the catch below does not handle.
			long teleservicesExportID = Long.parseLong(emailID.trim());
			// Reads the export row's STATUS by its ID. A current status of 2 is written as 1 and
			// any other value as 2, so 0 becomes 2 and 2 becomes 1.
			int status = (int) getIDByCode("TELESERVICESEXPORT", "TELESERVICESEXPORT_ID", "STATUS", teleservicesExportID);
			if(status!=2) {
				pdTeleservicesExport.updateStatusAndProcessedTimestamp(teleservicesExportID, 2);
			}
			else
				pdTeleservicesExport.updateStatusAndProcessedTimestamp(teleservicesExportID,1);
			processingLog.addMessageLinePlusNewLine("Confirm Email received for emailID " +emailID);			
			// The row is marked processed once per confirmed ID, so a note with several IDs stores
			// the same flag several times.
			teleservicesImport.setProcessed(1); 
			pdTeleservicesImport.setStatusAsProcessed(teleservicesImport);
			// These extra log lines appear only when DEBUG_LEVEL is above 1.
			if(getDebugLevel() > 1)
				processingLog.addMessageLinePlusNewLine("TeleserviesImport record taskID/noteID " +teleservicesImport.getTaskID() +"/"+teleservicesImport.getNoteID()+" updated to processed! ");	
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			processingLog.addMessageLinePlusNewLine("Error while creating record for emailID " +emailID + " in export teleservices table!\r\n"+e.getMessage(),3);
		}
		
	}

	
	
	
	/**
	 * A nonzero CONTACT_ID for the task ID means a link already exists; lookup errors are logged
	 * and treated as no link.
	 */
	private boolean contactTeleServicesAlreadyExists(TeleservicesImport teleservicesImport) {
		long contactID = 0;
		try {
			contactID = getIDByCode("CONTACTTELESERVICES", "TASK_ID", "CONTACT_ID", teleservicesImport.getTaskID());
		} catch (ServerArchipelException e) {	
			contactID = 0;
			ExceptionHandlerServer.handleWithLogOnly(e,"Error calling contactTeleServicesAlreadyExists for TaskID " + teleservicesImport.getTaskID());	
		}  
		return contactID != 0;
	}
	
	
	/**
	 * Skips a contact already flagged -1 by createNewContact. An existing link is only logged and
	 * the contact keeps its ID, so the row is still marked processed; a failed create sets -1 so
	 * the row is retried.
	 */
	private void createNewContactTeleservices(ScheduledProcessLogFile processingLog,
			TeleservicesImport teleservicesImport, Contact contact) throws ServerArchipelException {

		if(contact.getID() == -1) // if there was some problem in the previous method to create a new contact 
			return;
		
		if(contactTeleServicesAlreadyExists(teleservicesImport)) {
			processingLog.addMessageLinePlusNewLine("ContactTeleServices record already exists for this call number " +contact.getCallNumber() + ", noteID "+teleservicesImport.getNoteID() +" and srNumber "+teleservicesImport.getSrNumber() +"!",2); 
			return;
		}
		// create new contact teleservices record
		try {
			ContactTeleservices contactTeleservices = new ContactTeleservices(contact.getID());
			contactTeleservices.setSrNumber(teleservicesImport.getSrNumber());
			contactTeleservices.setSubjectEmail(teleservicesImport.getSubject());
			contactTeleservices.setTaskId(teleservicesImport.getTaskID());
			pdContactTeleservices.create(contactTeleservices);
			if(getDebugLevel() > 1)
				processingLog.addMessageLinePlusNewLine("New contactTeleservices info for taskID "+ teleservicesImport.getTaskID() +" and srNumber "+teleservicesImport.getSrNumber()+" was added in the database!");
		} catch (ServerArchipelException e) {
			contact.setID(-1);
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			processingLog.addMessageLinePlusNewLine("Error while creating new contactTeleservices for taskID "+ teleservicesImport.getTaskID() +" and srNumber "+teleservicesImport.getSrNumber()+"!\r\n"+e.getMessage(),3);
		}

	}

	/**
	 * Starts from ID -1, so an early return or an exception reports failure. When the customer is
	 * missing, the customer link is set to null, which processContact takes as a reason to mark
	 * the row processed instead of retrying it.
	 */
	private Contact createNewContact(ScheduledProcessLogFile processingLog, TeleservicesImport teleservicesImport, SysUserProfile oracleTeleServicesSystemUser) throws ServerArchipelException {
		
		Contact contact = new Contact (-1L); // assume at first an error case
		// create new contact
		try { 
			Customer customer = pdCustomer.retrieveCustomerMinimalInfoForTeleservices(Long.valueOf(teleservicesImport.getCustomerID()));
			if(customer == null) {
				processingLog.addMessageLinePlusNewLine("Customer number "+ teleservicesImport.getCustomerID() +" for taskID "+ teleservicesImport.getTaskID() +"and srNumber "+teleservicesImport.getSrNumber()+" does not exists in the database!",3);
				contact.setCustomerLink(null);
				return contact;
			}
			// The call number comes from one sequence per business unit code; for example, code B1
			// reads SEQ_CONTACTMGR_B1.
			long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_"+customer.getDefaultBU().getCode());
			contact.setCallNumber(callNumber);
			contact.setCustomerLink(new CustomerLink(customer.getID()));
			contact.getCustomerLink().setCustomerNumber(customer.getNumber());
			contact.getCustomerLink().setName(customer.getName());
			contact.setNewDate(teleservicesImport.getTaskCreationDate());
			// A missing scheduled end date falls back to the ABS max timestamp, the same value
			// given to the in-progress, close and completed dates.
			contact.setFollowUpDate(teleservicesImport.getTaskSchEndDate()!= null ? teleservicesImport.getTaskSchEndDate() : ABSDateUtils.getABSMaxTimestamp());
			contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setStatus(1);
			contact.setContactPersonName(teleservicesImport.getSrContact());  
			contact.setContactPerson(null); 
			contact.setCreatedByUserName(oracleTeleServicesSystemUser.getName());
			contact.setCreatedByUser(oracleTeleServicesSystemUser);
			// Category and cause are both looked up from the same Teleservices problem code.
			contact.setContactCategory(pdContactCategory.getContactCategoryByDescriptionOrMinCategory(teleservicesImport.getProblemCode()));  
			contact.setContactNotes(teleservicesImport.getSrNotes()==null? " " : teleservicesImport.getSrNotes());
			contact.setBusinessUnit(customer.getDefaultBU());
			contact.setShowOnRouteAssistant(true);
			contact.setPriority(3);
			contact.setStop(null);
			contact.setContactCause(pdContactCause.getContactCauseByDescriptionOrMinCause(teleservicesImport.getProblemCode())); 
			contact.setContactResolution(null);
			contact.setCompletedDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setFollowUpByRoute(true);
			contact.setTitle(teleservicesImport.getSrSummary());
			contact.setContactPhone(teleservicesImport.getSrContactPhone());
			contact.setContactEmail(teleservicesImport.getSrContactEmail());
			contact.setBlockDepartureOnStop(getSSContactBlockStopDepart());
			// The ID that create leaves on the contact is what the caller tests against -1.
			pdContact.create(contact);
			processingLog.addMessageLinePlusNewLine("A new contact for taskID "+ teleservicesImport.getTaskID() +" and srNumber "+teleservicesImport.getSrNumber()+" has been created!");
		} catch (ServerArchipelException e) {
			contact.setID(-1);
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
			processingLog.addMessageLinePlusNewLine("Error while creating new contact for taskID "+ teleservicesImport.getTaskID() +" and srNumber "+teleservicesImport.getSrNumber() +"!\r\n"+e.getMessage(),3);
		}
		return contact;
	}
	
	/**
	 * Reads DEBUG_LEVEL for the plant of the current session's business unit. A load error is
	 * logged and gives 0, which turns the extra log lines off.
	 */
	public int getDebugLevel() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(),
					"DEBUG_LEVEL");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Error loading SS DEBUG_LEVEL ");
			return 0;
		}
	}
	
	/**
	 * Decides whether createRaSyncronisationRequest creates anything at all.
	 */
	public boolean hasRAFirebaseModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTFIREBASE);
	}
	
	/**
	 * Same plant-level lookup for CONTACTBLOCKSTOPDEPART, used on both new and updated contacts;
	 * an error is logged and yields 0.
	 */
	public int getSSContactBlockStopDepart() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(),
					"CONTACTBLOCKSTOPDEPART");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Error loading SS CONTACTBLOCKSTOPDEPART ");
			return 0;
		}
	}
}
