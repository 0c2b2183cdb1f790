package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddLocker;
import obvatia.bl.webservice.process.ProcessInactivateLocker;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
	/**
	 * SimpleDateFormat is not thread safe. Sharing it is limited to this prototype-scoped
	 * instance.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	/**
	 * Add a locker after checking for an already processed request and validating
	 * the customer, the delivery point and that the locker does not exist yet. The
	 * result is written to the message response and the web service log.
	 * 
	 * @return the locker as XML, or the stored data of an already processed request
	 * @throws JAXBException
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String addLocker(Locker locker, String messageID, String function, String application, String strCustomer,
			String webUser) throws JAXBException, ServerArchipelException {
		String response = "";
		Date curentDate = Date.valueOf(LocalDate.now());
		String codeError = "";
		String returnCode = "";
		String errorMsg = "";
		long id = -1;
		boolean createWebServiceLog = Boolean.TRUE;
		long lockerID = 0;
		try {
			returnCode = "OK";
			this.initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);
			// Check if this message was already processed.
			WebServiceLog wsLog = null;
			wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = Date.valueOf(LocalDate.now());
			// A stored log entry is reused only if it returned "OK" for the same function (case
			// ignored) and its day difference to today, minus one, is not positive. Any other
			// entry, or none, leads to full processing.
			if (wsLog == null || !wsLog.getReturnCode().equals("OK") || !wsLog.getFunction().equalsIgnoreCase(function)
					|| ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime()))
							- 1 > 0) {
				// Check the customer loaded in XML.
				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// Only an inactive date before today rejects the customer here, so a customer
					// whose inactive date is today can still get a locker. The inactivate method
					// below rejects that case too.
					if (ABSDateUtils.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) < 0)
						codeError = "CUS002";
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					codeError = "CUS001";
				}
				if (locker.getDeliveryPoint() != null && locker.getDeliveryPoint().getCode() != null
						&& !"".equals(locker.getDeliveryPoint().getCode().trim()) && "".equals(codeError)) {
					try {
						// Runs only when a non-blank delivery point code was sent and the customer
						// check passed. Otherwise id stays -1, and that value is what the locker
						// lookup below gets as DELIVERYPOINT_ID.
						id = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
								new String[] { "CUSTOMER_ID", "CODE" },
								new Object[] { locker.getCustomer().getID(), locker.getDeliveryPoint().getCode() });
						locker.getDeliveryPoint().setID(id);
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "CUS005";
					}
				}
				// check if locker number exists
				if ("".equals(codeError) && locker.getLocker() != null && !"".equals(locker.getLocker().trim())) {
					try {
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4,
								new String[] { "CUSTOMER_ID", "DELIVERYPOINT_ID", "BANK", "LOCKER" },
								new Object[] { locker.getCustomer().getID(), id, locker.getBank(),
										locker.getLocker() });
						// An existing locker with the same customer, delivery point, bank and
						// number blocks creation, so a duplicate add ends as an error instead of a
						// second row.
						if (lockerID > 0) {
							codeError = "WRR034";
						}
					} catch (Exception e) {
						// A failed lookup here means no matching locker exists, so the error code
						// is cleared and creation goes on. This is the expected path for a new
						// locker, which is why nothing is logged.
						codeError = "";
					}
				}
				// create in DB if all codes are "OK"
				if ("".equals(codeError))
					pdLocker.create(locker);
				errorMsg = ErrorMessages.getInstance().getMessage(codeError);
				if (!"".equals(codeError))
					returnCode = "ERROR";
			} else {
				// Check if the current message ID is alread proceessed.
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: "
						+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				return response;
			}
		} catch (Exception ex) {
			// Any failure in validation or creation rolls back the transaction. For a web service
			// exception the detailed and additional messages replace the raw message, which is cut
			// to 1000 characters.
			Transaction.rollback();
			errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
			returnCode = "ERROR";
			if (ex instanceof ABSWebServiceException)
				errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage()
						+ ((ABSWebServiceException) ex).getAditionalErrorMessage();
			if (this.levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing locker!");
		} finally {
			try {
				// Runs on every outcome, including the replay branch's return, so the response and
				// log data hold the request's locker as XML, not the data stored for the replayed
				// request.
				response = ProcessAddLocker.convertLockerToXML(locker);
			} catch (IOException ex) {
				if (this.levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field !");
			}
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setCode(codeError);
			msgResponse.setMessage(errorMsg);
			if (createWebServiceLog) {
				try {
					// The replay branch put "- Record already processed" into returnCode, so this
					// test keeps a replayed request from writing a second log record and resets
					// the response code to plain "OK". The finally block still runs after that
					// branch's return and overwrites the response, code and message fields set
					// there.
					if (returnCode.indexOf("OK - Record already processed") >= 0) {
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug(
								"InterfaceBOSWebSrvWearer.addWearer " + messageID + msgResponse.getResponseCode());
					} else {
						isProcessedWebServiceLog(messageID, "New", function, application,
								strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					}
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
				}

			}
		}
		// Reached only on the non-replay path, since the replay branch returns from inside the
		// try; the finally block has already rebuilt the response from the locker and written the
		// log by then.
		return response;
	}

	/**
	 * Inactivate a locker by setting its status and storing the given remark. If
	 * the locker is already inactive, the employment IDs linked to it are returned
	 * as XML.
	 * 
	 * @param locker
	 * @return
	 * @throws JAXBException
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String inactivateLocker(Locker locker, String messageID, String function, String application,
			String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
		String response = "";
		Date curentDate = Date.valueOf(LocalDate.now());
		String codeError = "";
		String codeAdditional = "";
		long lockerID = 0;
		String returnCode = "";
		String errorMsg = "";
		long id = -1;
		boolean createWebServiceLog = Boolean.TRUE;
		ArrayList wearerEmploymentIDs = null;
		try {
			returnCode = "OK";
			this.initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);

			// Check if this message was already processed.
			WebServiceLog wsLog = null;
			wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = Date.valueOf(LocalDate.now());
			if (wsLog == null || !wsLog.getReturnCode().equals("OK") || !wsLog.getFunction().equalsIgnoreCase(function)
					|| ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime()))
							- 1 > 0) {
				// Check the customer loaded in XML.
				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// The customer must be active today: an active date after today, or an
					// inactive date on or before today, gives CUS002.
					if (ABSDateUtils.compareSQLDates(locker.getCustomer().getDateActive(), curentDate) > 0
							|| ABSDateUtils.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) <= 0)
						codeError = "CUS002";
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					codeError = "CUS001";
				}
				if (locker.getDeliveryPoint() != null && locker.getDeliveryPoint().getCode() != null
						&& !"".equals(locker.getDeliveryPoint().getCode().trim()) && "".equals(codeError)) {
					try {
						id = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
								new String[] { "CUSTOMER_ID", "CODE" },
								new Object[] { locker.getCustomer().getID(), locker.getDeliveryPoint().getCode() });
						locker.getDeliveryPoint().setID(id);
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "CUS005";
					}
				}
				// check if locker number exists
				Locker lockerInactivate = null;
				if ("".equals(codeError) && locker.getLocker() != null && !"".equals(locker.getLocker().trim())) {
					try {
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4,
								new String[] { "CUSTOMER_ID", "DELIVERYPOINT_ID", "BANK", "LOCKER" },
								new Object[] { locker.getCustomer().getID(), id, locker.getBank(),
										locker.getLocker() });
						lockerInactivate = new Locker(lockerID);
						pdLocker.loadInfo(lockerInactivate);
						// Status 2 means the locker is already inactive. WRR036 makes the finally
						// block return the linked employment IDs instead of storing a change.
						if (lockerInactivate.getLockerStatus() == 2)
							codeError = "WRR036";
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "WRR035";
						errorMsg = ErrorMessages.getInstance().getMessage(codeError);
					}
				}
				// update locker status in DB if all codes are "OK"
				if ("".equals(codeError)) {
					// lockerInactivate is set only when the locker lookup ran. If the locker
					// number was null or blank and no earlier error was set, it is still null
					// here, and the exception falls outside the caught types.
					lockerInactivate.setLockerStatus((short) 3);
					lockerInactivate.setRemark(locker.getRemark());
					pdLocker.store(lockerInactivate);
				}
			} else {
				// Check if the current message ID is alread proceessed.
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: "
						+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				return response;
			}
		} catch (ServerArchipelException | ABSWebServiceException ex) {
			Transaction.rollback();
			errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
			returnCode = "ERROR";
			if (ex instanceof ABSWebServiceException) {
				// Web service exceptions get the fixed code ABS008, and their additional message
				// is added to the looked-up error text in the finally block.
				codeError = "ABS008";
				codeAdditional = ((ABSWebServiceException) ex).getAditionalErrorMessage();
			} else if (this.levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error inactivate locker!");
		} finally {
			try {
				if (codeError != null && codeError.equals("WRR036")) {
					// lockerID comes from the successful lookup that set WRR036, so the employment
					// IDs belong to the already inactive locker.
					wearerEmploymentIDs = pdLocker.getAllEmploymentID(lockerID);
					try {
						response = ProcessInactivateLocker.convertInactivateLockerToXML(wearerEmploymentIDs);
					} catch (IOException ex) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field !");
					}
				}
				if (createWebServiceLog) {
					try {
						// Any error code set during validation turns the return code into ERROR
						// here, because the try block never changes it from "OK".
						if (!"".equals(codeError))
							returnCode = "ERROR";
						// This rebuilds the message from the final error code, so the raw
						// exception text stored in the catch block above is replaced in both the
						// log and the response.
						errorMsg = ErrorMessages.getInstance().getMessage(codeError) + codeAdditional;
						isProcessedWebServiceLog(messageID, "Update", function, application,
								strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);

					} catch (Exception ex) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
					}

				}
			} catch (Exception ex) {
				if (this.levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
			}
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setCode(codeError);
			msgResponse.setMessage(errorMsg);
		}
		return response;
	}

}
