package obvatia.ws.util;

import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Writes the calls of an outside SOAP service to the web service log, with the data of the call
 * it is given (transaction, function, customer, user).
 */
@Component
@Scope("prototype")
public class SOAPLoggingHandler {

	private PDWebServiceLog pdWebServiceLog;
	/**
	 * Per instance: prototype scope gives each user its own handler, so the data of one call is
	 * not mixed with another's.
	 */
	private LoggingDataDTO loggingDataDTO;

	public void setLoggingDataDTO(LoggingDataDTO loggingDataDTO) {
		this.loggingDataDTO = loggingDataDTO;
	}

	/**
	 * Writes with the logging data set last through setLoggingDataDTO; set it before each call.
	 */
	public void writeToWebServiceLog(String transactionType, String returnCode, String message) throws ServerArchipelException {
		pdWebServiceLog.write(loggingDataDTO, transactionType, returnCode, message);
	}
}
