/*
 * Wraps gateway controller calls with around-advice that, when the gateway logging property is
 * set, records each ResponseEntity result through the access manager. The automated route document
 * generator controller and methods annotated ExcludeFromRestDBLogging are excluded, the former
 * because RestLoggerForAutomatedGeneratorAspect records it. logAround takes the customer number
 * from the first argument, proceeds, then pulls an error code from the response body. Exceptions
 * from the controller propagate unchanged and nothing is recorded for them, as are results that
 * are not ResponseEntity.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.rest.gateway.dtos.GatewayRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.RestErrorResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RestLogger {

	private static final Logger logger = LogManager.getLogger();
	@Autowired
	private ServerMgr serverMgr;
	private ApplicationAccessMgr applicationAccessMgr;

	@Pointcut("within(obvatia.rest.gateway.controllers..*)")
	public void gatewayController() {}

	@Pointcut("target(obvatia.rest.gateway.controllers.AutomatedRouteDocumentGeneratorController)")
	public void gatewayAutomatedRouteDocumentGeneratorController() {}

	@Pointcut("@annotation(obvatia.rest.logging.ExcludeFromRestDBLogging)")
	public void gatewayConfigMethod() {}
	
	@Around("gatewayController() "
			+ "&& !gatewayAutomatedRouteDocumentGeneratorController() " // automated logging applied on aspect
			+ "&& !gatewayConfigMethod()")
	public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {

		boolean logging = isLoggingEnabled();
		Object result = null;
		Object resultBody = null;
		// Read before proceeding, from the arguments as passed in.
		String customerNumber = getCustomerNumber(joinPoint.getArgs());
		// Stays empty when the body is neither a GatewayResponseDTO nor a RestErrorResponse.
		String errorCode = "";
		result = joinPoint.proceed();
		if (result instanceof ResponseEntity){
			resultBody = ((ResponseEntity) result).getBody();
			if (resultBody instanceof GatewayResponseDTO){
				errorCode = ((GatewayResponseDTO) resultBody).getErrorCode();
			}else if (resultBody instanceof RestErrorResponse){
				errorCode = ((RestErrorResponse) resultBody).getErrorCode();
			}
			if (logging) {
				// Passes the numeric HTTP status, the raw body, the customer number (possibly
				// null) and the error code.
				applicationAccessMgr.logRequest(((ResponseEntity) result).getStatusCode().value(), resultBody, customerNumber, errorCode, null);
			}
		}
		return result;
	}

	/**
	 * Only the first argument is inspected: a GatewayRequestDTO with customer number 1234 gives
	 * "1234", while 0 or a negative number gives null.
	 */
	private static String getCustomerNumber(Object[] args) {
		if (args != null && args.length > 0 && args[0] != null && args[0] instanceof GatewayRequestDTO){
			long customerNumber = ((GatewayRequestDTO) args[0]).getCustomerNumber();
			return customerNumber > 0 ? String.valueOf(customerNumber) : null;
		}
		return null;
	}

	/**
	 * Uses the same property as RestLoggerForAutomatedGeneratorAspect, so one switch controls
	 * both; an IOException disables logging.
	 */
	private boolean isLoggingEnabled(){
		String value = null;
		try {
			value = serverMgr.getRefreshedPropertiesFile().getProperty("TRANSACTIONDEBUGGATEWAYWEBSERVICELOG", "NO");
		} catch (IOException e) {
			logger.error("", e);
			return false;
		}
		
		return "YES".equalsIgnoreCase(value);
	}

}
