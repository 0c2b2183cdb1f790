package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessDecreaseWearerInventory;
import obvatia.bl.webservice.process.ProcessIncreaseWearerInventory;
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
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
	/**
	 * SimpleDateFormat keeps mutable state, so this shared field relies on the prototype scope
	 * giving each caller its own instance.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	@AbsTransactional(doCommit = true)
	public String processIncreaseWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

		WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
		
		String response = "", msgError = "", codeAdditional = "";
		String returnCode = "OK";
		boolean createWebServiceLog = true;
		WearerEmployment wearerEmployment = null;
		WorkOrder workOrder = null;
		
		try {
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

			msgResponse.setCode("");

			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());

			// A request counts as a replay only if the same message ID and application already
			// logged OK for the same function, compared case-insensitively, and that log is at
			// most one day old. Any other earlier log is processed again.
			if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				// The finally block looks for this exact suffix so that it skips writing a second
				// log entry for a replay.
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				// the stored data is returned; the finally block does not change the returned value
				return response;
			} else {
				wearerEmployment = getWearerEmployment(we);

				// msgResponse.getCode() carries the error state. An empty code means no step has
				// failed, and each later step runs only while it is still empty.
				if ("".equals(msgResponse.getCode())) {
					Iterator<WearerInventory> it = we.getWearerInventories().iterator();
					// The loop stops at the first inventory line that sets an error code. Lines
					// after it are not processed.
					while ("".equals(msgResponse.getCode()) && it.hasNext()) {
						increaseWearerInventory(wearerEmployment, it.next(), "Update");
					}
				}

				//work order
				if ("".equals(msgResponse.getCode()) && we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {
					long reasonCodeID = -1;
					// Only the first work order in the request is used. Any others are ignored.
					WorkOrder wo = (WorkOrder) we.getWorkOrderList().get(0);
					try {
						// Without a matching reason code, reasonCodeID stays -1 and no work order
						// is generated.
						reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
					} catch (Exception e) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
						msgResponse.setCode("WRR017");
					}
					int deliverFrom = (int) wo.getDeliverFrom();
					// Only values 0, 1 and 2 are accepted. For example, 3 or -1 gives ABS005.
					boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;

					if (!deliverFromCond) {
						msgResponse.setCode("ABS005");
					}
					if ("".equals(msgResponse.getCode()) && reasonCodeID > 0) {
						try {
							WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
									wearerEmployment.getID(), reasonCodeID, wo.getEntryDate(),
									wo.getReferenceNumber(), wo.getRemark(),
									calculatePhasedDelivery(wearerEmployment.getWearer(), wo),
									false, webUser, false, false, 3,
									false, deliverFrom, null, getDefaultOrderPriority().getID(), null);

							List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
							if (workOrderList != null && !workOrderList.isEmpty()) {
								workOrder = workOrderList.get(0);
							}

							// A result with an ID of 0 or less that is flagged for garment budget
							// means no work order was saved. This is reported as WRR043, not
							// treated as success.
							if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
								msgResponse.setCode("WRR043");
							}

						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				}
				// This runs before the commit or rollback, so the stored message matches the final
				// code.
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

				if ("".equals(msgResponse.getCode())) {
					Transaction.commit();
				} else {
					Transaction.rollback();
				}
			}
		} catch (Exception e) {
			Transaction.rollback();
			returnCode = "ERROR";

			// Web service exceptions become ABS008 with their extra detail appended. Other
			// exceptions keep their own message, cut to 1000 characters.
			if (e instanceof ABSWebServiceException) {
				msgResponse.setCode("ABS008");
				codeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
			} else {
				ExceptionHandlerServer.handle(e);
				msgError = ABSStringUtils.substr(e.getMessage(), 1000);
			}
		} finally {
			try {
				Wearer wearer = null;
				// Any non-empty code turns the return code into ERROR, even if no exception was
				// thrown.
				if (msgResponse.getCode() != null && !"".equals(msgResponse.getCode())) {
					returnCode = "ERROR";

					if (wearerEmployment != null && wearerEmployment.getWorkOrderList() != null
							&& wearerEmployment.getWorkOrderList().size() > 0) {
						wearer = wearerEmployment.getWearer();
					}
				}

				//building up return data
				try {
					// When no work order was created, workOrder is null here and is still passed
					// to the converter.
					response = ProcessIncreaseWearerInventory.convertIncreaseWearerInvToXML(workOrder);
				} catch (IOException ex1) {
					ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
				}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if (createWebServiceLog) {
					// A replay is answered with a plain OK and is not logged again.
					if (returnCode.indexOf("OK - Record already processed") >= 0) {
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.increaseWearerInv " + messageID + "-" + msgResponse.getResponseCode());
					} else {
						isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
						// This separate commit keeps the log row after the business changes were
						// rolled back on error.
						Transaction.commit();
					}
				}
			} catch (Exception ex1) {
				// Failures while logging are swallowed, so the caller still gets a response.
				if (levelLog != 2) {
					ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when store/create web service log record!");
				}
			}
		}
		return response;
	}

	@AbsTransactional(doCommit = true)
	public String processDecreaseWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {
		String response = "", msgError = "", codeAdditional = "";
		String returnCode = "OK";
		boolean createWebServiceLog = true;
		WearerEmployment wearerEmployment = null;
		
		try {
			msgResponse.setCode("");
			// Here the code is cleared before initialization, while the increase method clears it
			// after.
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());

			if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				// the stored data is returned; the finally block does not change the returned value
				return response;
			} else {
				wearerEmployment = getWearerEmployment(we);

				if ("".equals(msgResponse.getCode())) {
					// The loop stops at the first line that sets an error code.
					for (Iterator it = we.getWearerInventories().iterator(); "".equals(msgResponse.getCode()) && it.hasNext(); ) {
						decreaseWearerInventory(wearerEmployment, (WearerInventory) it.next(), "Update");
					}
				}
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

				if ("".equals(msgResponse.getCode())) {
					Transaction.commit();
				} else {
					Transaction.rollback();
				}
			}
		} catch (Exception e) {
			Transaction.rollback();
			returnCode = "ERROR";
			if (e instanceof ABSWebServiceException) {
				codeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
				msgResponse.setCode("ABS008");
			} else {
				ExceptionHandlerServer.handle(e);
				msgError = ABSStringUtils.substr(e.getMessage(), 1000);
			}
		} finally {
			try {
				if (!"".equals(msgResponse.getCode())) {
					returnCode = "ERROR";
				}
				// If the wearer employment was never resolved, the raw request is stored as the
				// log data instead of the converted wearer.
				if (wearerEmployment != null) {
					try {
						response = ProcessDecreaseWearerInventory.convertDecreaseWearerInventoryToXML(wearerEmployment.getWearer());
					} catch (IOException ex1) {
						ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
					}
				} else {
					response = msgRequest;
				}

				if (!"".equals(response)) {
					// The error text is rebuilt from the final code plus any exception detail.
					// This replaces the truncated message set in the catch block whenever response
					// is non-empty.
					msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
				}
				if (createWebServiceLog) {
					isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
				}
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
			// These are set after the log is written, so they apply even if logging fails.
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setMessage(msgError);
		}
		return response;
	}
}
