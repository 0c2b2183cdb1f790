/*
 * Refreshes stored credit card tokens as a scheduled plant process: it selects cards whose token
 * expiry date falls in a recent window, runs a test transaction through the FreedomPay billing
 * bean for each, stores the returned card on success and writes a success or error line per card
 * to a scheduled process log. execute creates the log, loads the card list, then calls
 * refreshOneToken once per card through runThroughProxy. Per-card ServerArchipelExceptions are
 * logged inside refreshOneToken, so the loop continues past them. Any other exception stops the
 * loop and sets the process status to 3, and a log that was created is ended in finally.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.ProcessCreditCardTransactionFreedomPay;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerCreditCard;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessRefreshCreditCardTokens implements MethodObject {

	private PDCustomerCreditCard pdCustomerCreditCard;
	private PDCustomer pdCustomer;
	
	/**
	 * Replaced by SLASH in status messages so a multi-line processor message fits on one log line.
	 */
	private static final String NEW_LINE = "\n";
	private static final String SLASH = " / ";
	

	public void execute(PlantProcess plantProcess) throws ServerArchipelException {

		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardPayment_Res");
		ScheduledProcessLogFile logProcessing = null;
		
		try {
			logProcessing = createScheduledProcessLogFile(plantProcess);	
			// If the card lookup fails, the helper returns an empty list, and the loop does
			// nothing.
			for(CustomerCreditCard cccIterated : getCustomerCreditCardList(logProcessing)) {
				// Called via runThroughProxy rather than directly so that each card gets the
				// separate committed transaction requested by the annotation on refreshOneToken.
				runThroughProxy(this).refreshOneToken(cccIterated, logProcessing, res);
			}
			
		} catch (Exception e) {			
			// logProcessing is still null if creating the log failed; addErrorLine then writes
			// nothing.
			addErrorLine(res.getString("msgError") + " " + e.getMessage(), logProcessing);			
			plantProcess.setStatus(3);
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
			
		} finally {
			
			if(logProcessing != null) {
				logProcessing.end();
			}
			
		}
		
	}

	
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW , doCommit = true)
	public void refreshOneToken(CustomerCreditCard cccIterated, ScheduledProcessLogFile logProcessing, ABSResourceBundle res) throws ServerArchipelException {

		ResponseDTO responseDTO = null;
		String responseMessage = null;				
		Date oldTokenExpiryDate = null;              
		String customerStr = null;                                                    
		
		try {
			// Read before the test transaction so the log can show it beside the expiry date read
			// from the same card afterwards.
			oldTokenExpiryDate = cccIterated.getTokenExpiryDate();
			
			BillToCustomerDTO billToCustomerDTO = new BillToCustomerDTO(pdCustomer.loadCustInfoForFreedomPay(cccIterated.getID()));
			// A customer number of 42 and the name Smith give "42 / Smith".
			customerStr = String.format("%d / %s", billToCustomerDTO.getCustomerNumber(), billToCustomerDTO.getCustomerName());
			
			responseDTO = Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processTestCard(billToCustomerDTO, cccIterated);
			
			if(responseDTO != null) {
				
				// An empty status message is treated as success. The card returned in the
				// response, not cccIterated, is what gets stored.
				if(ABSStringUtils.isEmpty(responseDTO.getProcStatusMessage())) {
					pdCustomerCreditCard.store(responseDTO.getCustomerCreditCard());					
					responseMessage = MessageFormat.format(res.getString("msgRefeshTokenSuccess"), customerStr, oldTokenExpiryDate, cccIterated.getTokenExpiryDate());					
					addMessageLine(responseMessage, logProcessing);
					
				} else {
					// A message "Declined\nExpired" is logged as "Declined / Expired".
					responseMessage = MessageFormat.format(res.getString("msgRefeshTokenFailed"), customerStr, oldTokenExpiryDate, responseDTO.getProcStatusMessage().replace(NEW_LINE, SLASH));					
					addErrorLine(responseMessage, logProcessing);
				}
				
			} else {
				// A null response is logged as an error, and nothing is stored.
				responseMessage = MessageFormat.format(res.getString("msgRefeshTokenTransErrorCheck2"), customerStr, oldTokenExpiryDate); 				
				addErrorLine(responseMessage, logProcessing);
			}
			
		} catch (ServerArchipelException e) {
			// Only ServerArchipelException is caught here. Other exceptions reach the catch in
			// execute and end the whole run.
			addErrorLine(res.getString("msgRefeshTokenTransErrorCheck") + " " + e.getMessage(), logProcessing);			
		}
		
	}
	
	private List<CustomerCreditCard> getCustomerCreditCardList(ScheduledProcessLogFile logProcessing){
		
		List<CustomerCreditCard> cccList = new ArrayList<>();
		
		try {			
			// cards whose token expiry date lies between 30 days ago and today
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("TOKENEXPIRYDATE", 3, ABSDateUtils.getDateMinusDays(Date.valueOf(LocalDate.now()), 30), 9);			
			sc.addCondition("TOKENEXPIRYDATE", 5, Date.valueOf(LocalDate.now()), 9);

			// On failure cccList keeps its empty initial value, so callers never receive null.
			cccList = pdCustomerCreditCard.getCollection(sc );
			
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);			
			ExceptionHandler.handle(e);
		}
		
		return cccList;
	}

	
	
	public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) {
		ScheduledProcessLogFile logProcessing = null;

		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		// link the log to the process job unless the destination is unset or 1
		long absLogProcessJobID = -1;
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		try {
			// The log is named after the process's log file and stamped with the process's last
			// run time.
			logProcessing = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			// Writes a blank separator line before any card results.
			logProcessing.addMessageLinePlusNewLine("");

		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}

		return logProcessing;
	}
	
	private void addMessageLine(String message, ScheduledProcessLogFile logProcessing) {
		
		try {
			if(logProcessing != null) {				
				// Success lines use priority 1, while addErrorLine uses priority 3. With a null
				// log, the message is dropped.
				logProcessing.addMessageLinePlusNewLine(message, 1);
			}			
		} catch(ServerArchipelException e){
			ExceptionHandler.handle(e);
		}		
	}
	
	private void addErrorLine(String message, ScheduledProcessLogFile logProcessing) {
		
		try {
			if(logProcessing != null) {				
				logProcessing.addMessageLinePlusNewLine(message, 3);
			}			
		} catch(ServerArchipelException e){
			ExceptionHandler.handle(e);
		}		
	}
	
	
	/**
	 * Sends a message to the log file and to a progress listener. Either target may be null and is
	 * then skipped, and a write failure is only logged.
	 */
	public void addToLog(ScheduledProcessLogFile fw, ProxyCallbackProgressListener proxyPL, String message, int priority) {
		if (fw != null) {
			try {
				fw.addMessageLinePlusNewLine(message, priority);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		if (proxyPL != null)
			proxyPL.setMessage(message);
	}

}
