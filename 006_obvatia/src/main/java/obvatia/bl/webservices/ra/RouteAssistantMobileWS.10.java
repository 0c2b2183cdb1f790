package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup its own instance.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * stores all the route safety check transactions
	 * 
	 * @param allRouteSafetyTrans
	 * @throws Exception
	 */
	public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws Exception {
		// A null or empty list only logs and returns.
		if ((allRouteSafetyTrans == null) || allRouteSafetyTrans.isEmpty()) {
			writeMessage("No Safety per route Transactions found to import!", 1);
			return;
		}
		String msgError = "";
		try {
			ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Safety per route Transactions ");
			RouteControl rc = null;
			long routeControlID = -1;
			boolean isOK = false;
			boolean isNeedsMaintaintenance = false;
			SelectionCriteria sc = null;
			while (routeTransIt.hasNext()) {
				transDTO = (TransactionDTO) routeTransIt.next();
				routeControlID = transDTO.getRouteID();
				// Each transaction loads its own route control, so remarks stored under 103 go
				// onto freshly loaded data.
				rc = new RouteControl(routeControlID);
				pdRouteControl.loadInfo(rc);
				// Transaction types other than 102 and 103 are ignored.
				switch (transDTO.getType().intValue()) {
				case 102:
					writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
					String safetyCode = transDTO.getString1(); //string3=N/Y
					// String3 "Y" means passed and "N" means needs maintenance; any other value,
					// null included, skips the check without error.
					isOK = "Y".equals(transDTO.getString3()); 
					isNeedsMaintaintenance = "N".equals(transDTO.getString3());
					if (isOK || isNeedsMaintaintenance) {
						sc = new SelectionCriteria();
						sc.addCondition("safetycheck_code", 1, safetyCode, 9);
						sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
						sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
						// Every safety check matching code, plant and truck code gets the route's
						// driving date as last check date plus one history row.
						ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc); 
						if (safetyChecks != null && !safetyChecks.isEmpty()) {
							Iterator it2 = safetyChecks.iterator();
							SafetyCheckPerTruck sct;
							while (it2.hasNext()) {
								sct = (SafetyCheckPerTruck) it2.next();
								sct.setLastCheckDate(rc.getDrivingDate());
								msgError = "Storing safety check per truck error ";
								pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);
								SafetyCheckHistory sch = new SafetyCheckHistory();
								sch.setCheckDate(rc.getDrivingDate());
								sch.setTruck(sct.getTruck());
								sch.setSafetyCheck(sct.getSafetyCheck());
								sch.setNeedsMaintenance(isNeedsMaintaintenance);
								msgError = "Creating safety check history error ";
								pdSafetyCheckHistory.create(sch);
							}
						}
					}
					break;
				case 103:
					writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");
					rc.setSafetyRemarks(transDTO.getString1());
					msgError = "Storing routecontrol error ";
					pdRouteControl.store(rc);
					break;
				}
			}
		} catch (Exception e) {
			// The first failure stops the remaining transactions and is rethrown as code 999;
			// msgError names the last store step reached.
			writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError, e);
			throw new WebServicesException("999", e);
		} finally {
			writeMessage("END processing Safety per route Transactions");
		}
	}

	/**
	 * this method stores the stop transactions in database
	 * 
	 * @param allStopTransDTO
	 * @throws WebServicesException
	 */
	private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		if ((allStopTransDTO == null) || allStopTransDTO.isEmpty()) {
			writeMessage("No Stop Transactions found to import!");
			return;
		}
		try {
			ListIterator stopTransIt = allStopTransDTO.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START Storing Stop Transactions ");
			while (stopTransIt.hasNext()) {
				transDTO = (TransactionDTO) stopTransIt.next();
				RouteTransaction rt = new RouteTransaction();
				rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
				
				rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
				rt.setMobileDevice(mobileDevice);
				if (transDTO.getStopID() != null) {
					rt.setStop(new Stop(transDTO.getStopID()));
				}
				// IDs of zero or below count as absent, as for the reason code.
				if (transDTO.getCustomerID() != null && transDTO.getCustomerID() > 0) {
					rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID().longValue()));
				}
				rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
				rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion())); 
				rt.setImportedTimestamp(LocalDateTime.now());
				rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
				// Stop transactions are stored as already approved by the current session user,
				// with process status 0, the value the contact-person pass selects on.
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
				rt.setProcessStatus(0);
				if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0){
					rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID().longValue())); 
				}
				//Set number/date/string values
				if(transDTO.getLong1() != null) rt.setNumberValue1(transDTO.getLong1());
				if(transDTO.getLong2() != null)rt.setNumberValue2(transDTO.getLong2());
				if(transDTO.getLong3() != null) rt.setNumberValue3(transDTO.getLong3());
				if(transDTO.getLong4() != null) rt.setNumberValue4(transDTO.getLong4());
				if(transDTO.getLong5() != null) rt.setNumberValue5(transDTO.getLong5());
				if(transDTO.getLong6() != null) rt.setNumberValue6(transDTO.getLong6());
				if(transDTO.getLong7() != null) rt.setNumberValue7(transDTO.getLong7());
				if(transDTO.getLong8() != null) rt.setNumberValue8(transDTO.getLong8());
				if(transDTO.getLong9() != null) rt.setNumberValue9(transDTO.getLong9());
				if(transDTO.getLong10() != null) rt.setNumberValue10(transDTO.getLong10());
				if(transDTO.getLongDate1() != null) rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate2() != null) rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate3() != null) rt.setDateValue3(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate3(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate4() != null) rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate4(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate5() != null) rt.setDateValue5(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate5(), MobileAppCode.RA, getRAVersion()));
				
				//set double values
				setDoubleValuesForRouteTransaction(transDTO, rt);
				
				// Type 205 never gets string value 1.
				if(transDTO.getType().intValue() != 205) rt.setStringValue1(transDTO.getString1());
				rt.setStringValue2(transDTO.getString2());
				rt.setStringValue3(transDTO.getString3());
				rt.setStringValue4(transDTO.getString4());
				rt.setStringValue5(transDTO.getString5());
				rt.setStringValue6(transDTO.getString6());
				rt.setStringValue7(transDTO.getString7());
				rt.setStringValue8(transDTO.getString8());
				rt.setStringValue9(transDTO.getString9());
				rt.setStringValue10(transDTO.getString10());	
				// Types 200 to 202 put longDate1 into date value 4, replacing any longDate4 set
				// above; this must stay after the general date mapping or longDate4 would win.
				if (transDTO.getType().intValue() >= 200 && transDTO.getType().intValue() <= 202) {
					rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
				}
				if (transDTO.getImageSignature() != null) {
					rt.setSignatureImage(Base64.getDecoder().decode(transDTO.getImageSignature()));
				}
				if (transDTO.getImage1() != null) {
					rt.setImage1(Base64.getDecoder().decode(transDTO.getImage1()));
				}
				// A failed insert is only logged so the remaining transactions are still stored,
				// while a bad Base64 image or a null type or route ID aborts the whole batch
				// through the outer catch.
				try {
					pdRouteTransaction.create(rt);
				} catch (Exception ex) {
					writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
				}
			}
		} catch (RuntimeException re) {
            writeError("Error while Storing Stop Transactions", re);
            throw new WebServicesException("999", re);
		} catch (Exception e) {
            writeError("Error while Storing Stop Transactions", e);
            throw new WebServicesException("999", e);
		} finally {
			writeMessage("END Storing Stop Transactions ");
		}
	}

	/**
	 * method which will retrieve any newly created contactpersons and add them to the tables
	 * 
	 */
	private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO, List<Long> routeControlIDs) {
		ArrayList approvedNewContactPersTransactions = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			// With an empty route list no route filter is added, so pending type 214 transactions
			// of every route are picked up.
			if (!routeControlIDs.isEmpty()) {
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
			}
			approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
		} catch (Exception e) {
			// A failed query only logs; the creation loop is skipped but the update pass below
			// still runs.
			writeError("Error retrieving route transaction for new contact persons");
		}

		if ((approvedNewContactPersTransactions != null && !approvedNewContactPersTransactions.isEmpty())) {
			Iterator itr = approvedNewContactPersTransactions.iterator();
			RouteTransaction routeTrans = null;
			while (itr.hasNext()) {
				routeTrans = (RouteTransaction) itr.next();
				Stop stop = null;
				Customer customer = null;
				ContactPersonFunction contactPersonFunction = null;
				try {
					// A customer link takes precedence over the stop; with neither, the contact
					// person is created without customer or number.
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						customer = new Customer(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
						customer = stop.getCustomer();
					}
					contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
					pdContactPersonFunction.loadInfo(contactPersonFunction);
				} catch (Exception e) {
					writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
				}
				try {
					ContactPerson contactPerson = new ContactPerson();
					contactPerson.setCustomer(customer);
					
					if(customer != null){
						// Numbers run per customer from 1; with a last number of 4 the new person
						// gets 5.
						ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
						if(lastContactPerson != null){
							contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber() + 1);
						}else{
							contactPerson.setContactPersonNumber(1);
						}
					}
					
					contactPerson.setContactPersonFunction(contactPersonFunction);
					contactPerson.setName(routeTrans.getStringValue1());
					contactPerson.setPhone(routeTrans.getStringValue2());
					contactPerson.setMobilePhone(routeTrans.getStringValue3());
					contactPerson.setEMail(routeTrans.getStringValue4());
					contactPerson.setInvoiceContactPerson(false);
					contactPerson.setActive(true);
					pdContactPerson.create(contactPerson);
					// Storing the new ID in number value 1 and setting status 2 keeps the
					// transaction out of the next status 0 query.
					routeTrans.setNumberValue1(contactPerson.getID());
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				} catch (Exception e) {
					String errorMsg = "Error creating new Contact Person for ";
					if (stop != null) {
						errorMsg += "stopID " + stop.getID();
					} else if (customer != null) {
						errorMsg += "customerID" + customer.getID();
					} else {
						errorMsg += " stop and customer were null!";
					}
					writeError(errorMsg, e);
				}
			}
		}
		
		try{
			if(allStopTransDTO != null){
				ListIterator stopTransIt = allStopTransDTO.listIterator();
				TransactionDTO transDTO = null;
				while (stopTransIt.hasNext()) {
					transDTO = (TransactionDTO) stopTransIt.next();
					// Called once per transaction, so a route with several transactions is updated
					// several times.
					pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
				}
			}
		}catch(Exception e){
			// Errors are only logged; this method never throws.
			writeError("Error finding replacement person id ", e);
		}
	}

}
