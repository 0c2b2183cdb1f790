/*
 * Wraps methods annotated RestLoggerForAutomatedGenerator so that route document generator
 * requests are validated and, when the gateway logging property is set, written to the web service
 * log as a REQUEST row and a RESPONSE row. The advice finds the RouteDocumentGeneratorRequestDTO
 * argument and validates it. With logging on, validateAndLogRequest writes the REQUEST row, whose
 * message id is the route control ID or "-1", and stores the new log id on the DTO. The method
 * then proceeds, and the finally block writes the RESPONSE row. One RestLoggerDTO carries the
 * servlet request and message id between both writes, while setFieldsOnRestLoggerDTO replaces
 * body, type, code and status before each. Any Exception, validation failures included, becomes an
 * error ResponseEntity from RestResponseHelper that is returned, not thrown.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestResponseHelper;
import obvatia.rest.exception.RestUnexpectedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.rest.gateway.dtos.RestLoggerDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.util.ExceptionHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect for automated route document generator, which applies logging as every other gateway following the config properties.
 */

@Aspect
@Component
public class RestLoggerForAutomatedGeneratorAspect {
	private static final String API_GATEWAY_REST = "API Gateway";
	private static final String TRANSACTIONTYPE_REQUEST = "REQUEST";
	private static final String TRANSACTIONTYPE_RESPONSE = "RESPONSE";
	private static final ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	private ServerMgr serverMgr;
	@Autowired
	private RestResponseHelper responseHelper;
	@Autowired
	AutomatedRouteDocumentGeneratorService automatedRouteDocumentGeneratorService;

	private PDWebServiceLog pdWebServiceLog;


	@Around("@annotation(RestLoggerForAutomatedGenerator)")
	public Object logAroundAutomatedGenerator(ProceedingJoinPoint joinPoint) throws Throwable {

		boolean logging = isLoggingEnabled();
		HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		Object result = null;
		Object resultBody = null;
		// Starts as the OK reason phrase and keeps it if the response body is neither gateway DTO
		// type.
		String errorCode = HttpStatus.OK.getReasonPhrase();
		RestLoggerDTO restLoggerDTO = new RestLoggerDTO();

		try {
			// Null when no argument has that type.
			RouteDocumentGeneratorRequestDTO requestBodyDTO = getRouteDocumentGeneratorRequestDTOFromRequestBodyParam(joinPoint);

			if (logging) {
				// Fields logging
				restLoggerDTO.setServletRequest(servletRequest);
				// The raw body is read only from a CachedBodyHttpServletRequest; for any other
				// request the REQUEST row gets no data.
				setFieldsOnRestLoggerDTO(getBodyFromRequest(servletRequest), errorCode, HttpStatus.OK.value(), TRANSACTIONTYPE_REQUEST, restLoggerDTO);
				// Validate request body and log
				validateAndLogRequest(requestBodyDTO, restLoggerDTO);
			} else {
				// Validate request body
				AutomatedRouteDocumentGeneratorService.validateRequestParams(requestBodyDTO);
			}

			// proceed with processing
			Object[] args = addNewParamToJoinPointArgs(joinPoint, requestBodyDTO);
			// Proceeds with the argument array from addNewParamToJoinPointArgs rather than the
			// original call's arguments.
			result = joinPoint.proceed(args);

			// Logger
			if (logging && result instanceof ResponseEntity) {
				resultBody = ((ResponseEntity<?>) result).getBody();
				if (resultBody instanceof GatewayResponseDTO) {
					errorCode = ((GatewayResponseDTO) resultBody).getErrorCode();
				} else if (resultBody instanceof RestErrorResponse) {
					errorCode = ((RestErrorResponse) resultBody).getErrorCode();
				}
				// Response bodies are serialized to JSON so the log row holds the same text a
				// client would receive.
				setFieldsOnRestLoggerDTO(serializeJson(resultBody), errorCode, ((ResponseEntity<?>) result).getStatusCode().value(),
						TRANSACTIONTYPE_RESPONSE, restLoggerDTO);
			}
		} catch (Exception ex) {
			// Only Exception is caught; another Throwable propagates, though the finally block
			// still runs.
			ExceptionHandler.handleWithLogOnly(ex, "Error");
			// format error response
			ResponseEntity<ABSRestReponseEntity> errorResponse = responseHelper.getRestErrorResponse(ex);
			// Logger
			if (logging) {
				// Supplies the error code and HTTP status for the RESPONSE row, mapping unexpected
				// exceptions to GE001.
				RestWebServicesException rex = getRestWebServiceException(ex);
				setFieldsOnRestLoggerDTO(serializeJson(errorResponse.getBody()), rex.getErrorCode(), rex.getHttpStatus().value(),
						TRANSACTIONTYPE_RESPONSE, restLoggerDTO);
			}
			// The finally block runs before this value is returned, so the RESPONSE row is written
			// after the error response is built.
			return errorResponse;
		} finally {
			if (logging) {
				// Writes the RESPONSE row after success, after a handled exception, and after a
				// validation failure whose REQUEST row was already written.
				logRequestForAutomatedRouteDocumentGenerator(restLoggerDTO);
			}
		}
		return result;
	}

	private String getBodyFromRequest(HttpServletRequest servletRequest) throws IOException {
		return servletRequest instanceof CachedBodyHttpServletRequest ?
				IOUtils.toString(((CachedBodyHttpServletRequest) servletRequest).getInputStream()) : null;
	}

	/**
	 * Validation and route lookup failures of type RestWebServicesException are held back so the
	 * REQUEST row is still written, with message id "-1", before the exception is rethrown. A
	 * ServerArchipelException from the lookup is not caught, so it escapes before any REQUEST row
	 * is written.
	 */
	private void validateAndLogRequest(RouteDocumentGeneratorRequestDTO requestBodyDTO, RestLoggerDTO restLoggerDTO)
			throws RestWebServicesException, ServerArchipelException {

		RestWebServicesException validationException = null;
		String loggerMessageId;
		try {
			AutomatedRouteDocumentGeneratorService.validateRequestParams(requestBodyDTO);
			RouteControl routeControl = automatedRouteDocumentGeneratorService.getRouteControl(requestBodyDTO);
			AutomatedRouteDocumentGeneratorService.checkIfRouteControlExists(routeControl);
			loggerMessageId = String.valueOf(routeControl.getID());
		} catch (RestWebServicesException e) {
			validationException = e;
			loggerMessageId = "-1";
		}

		// Logging
		restLoggerDTO.setMessageId(loggerMessageId);
		// The log id is attached to the request DTO, so the processing that follows can refer to
		// this log row.
		long webServiceLogID = logRequestForAutomatedRouteDocumentGenerator(restLoggerDTO);
		if (requestBodyDTO != null) {
			requestBodyDTO.setWebServiceLogID(webServiceLogID);
		}
		if (validationException != null) {
			throw validationException;
		}
	}

	/**
	 * Overwrites all four fields; the servlet request and message id set earlier are kept.
	 */
	private void setFieldsOnRestLoggerDTO(Object resultBody, String errorCode, int httpStatus, String transactionType, RestLoggerDTO restLoggerDTO) {
		restLoggerDTO.setResultBody(resultBody);
		restLoggerDTO.setTransactionType(transactionType);
		restLoggerDTO.setErrorCode(errorCode);
		restLoggerDTO.setHttpStatus(httpStatus);
	}
	
	/**
	 * An IOException while reading the properties disables logging without writing anything.
	 */
	private boolean isLoggingEnabled(){
		String value = null;
		try {
			value = serverMgr.getRefreshedPropertiesFile().getProperty("TRANSACTIONDEBUGGATEWAYWEBSERVICELOG", "NO");
		} catch (IOException e) {
			return false;
		}
		
		return "YES".equalsIgnoreCase(value);
	}
	
	/**
	 * Builds one RestWebServiceLog row: the URI (cut to 40 characters) as function, the current
	 * session user's name (cut to 20), the rendered body, the status as return code, the error
	 * code, and the full URL (cut to 1000) as message. It returns the id that create generates.
	 * The timestamp is taken at write time, so the REQUEST and RESPONSE rows carry different
	 * times.
	 */
	private long logRequestForAutomatedRouteDocumentGenerator(RestLoggerDTO restLoggerDTO) throws ServerArchipelException {

		HttpServletRequest servletRequest = restLoggerDTO.getServletRequest();
		String function = servletRequest.getRequestURI();
		String fullUrl = servletRequest.getRequestURL().toString() + (servletRequest.getQueryString() != null ? ("&" + servletRequest.getQueryString()) : "");

		RestWebServiceLog wsl = new RestWebServiceLog();
		wsl.setRequestTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		wsl.setFunction(truncate(function, 40));
		wsl.setWebUser(truncate(ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
		// A body already serialized to a String passes through getValue as its own toString.
		wsl.setData(restLoggerDTO.getResultBody() != null ? new StringBuilder(getValue(restLoggerDTO.getResultBody())) : null);
		wsl.setReturnCode(String.valueOf(restLoggerDTO.getHttpStatus()));
		wsl.setCode(restLoggerDTO.getErrorCode());
		wsl.setApplication(API_GATEWAY_REST);
		wsl.setMessageID(restLoggerDTO.getMessageId());
        // Set webServiceProcess
		Long webServiceProcessID = getWebServiceProcessId(function);
		if (webServiceProcessID != null) {
			wsl.setWebServiceProcess( new WebServiceProcess(webServiceProcessID));
		}
		wsl.setMessage(truncate(fullUrl, 1000));
		wsl.setTransactionType(restLoggerDTO.getTransactionType());

		return pdWebServiceLog.create(wsl);
	}

	/**
	 * Returns the first RouteDocumentGeneratorRequestDTO argument, or null if none exists.
	 */
	public RouteDocumentGeneratorRequestDTO getRouteDocumentGeneratorRequestDTOFromRequestBodyParam(ProceedingJoinPoint joinPoint) throws ServerArchipelException, RestBadRequestException {
		Object[] args = joinPoint.getArgs();
		for (Object arg : args) {
			if (arg instanceof RouteDocumentGeneratorRequestDTO) {
				return (RouteDocumentGeneratorRequestDTO) arg;
			}
		}
		return null;
	}

	/**
	 * Replaces the first RouteDocumentGeneratorRequestDTO slot with newDTO; a null newDTO, or no
	 * such slot, leaves the array as it is.
	 */
	public Object[] addNewParamToJoinPointArgs(ProceedingJoinPoint joinPoint, RouteDocumentGeneratorRequestDTO newDTO) throws ServerArchipelException, RestBadRequestException {
		Object[] args = joinPoint.getArgs();
		if(newDTO == null) return args;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof RouteDocumentGeneratorRequestDTO) {
                args[i] = newDTO;
				return args;
            }
        }
		return args;
	}

	/**
	 * Any exception that is not a RestWebServicesException is logged with the GE001 message and
	 * replaced by a RestUnexpectedException carrying that code.
	 */
	private RestWebServicesException getRestWebServiceException(Exception ex) {
		RestWebServicesException rex;
		if (!(ex instanceof RestWebServicesException)) {
			rex = new RestUnexpectedException("GE001");
			ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage(rex.getErrorCode()));
		} else {
			rex = ((RestWebServicesException) ex);
		}
		return rex;
	}

	/**
	 * Picks the first enum constant, in declaration order, whose URL occurs anywhere in the URI,
	 * so an earlier constant wins when several match.
	 */
	private static Long getWebServiceProcessId(String uri) {
		WebServiceProcess.AutomatedGeneratorsEnum webServiceProcessIdEnum =  Arrays.stream(WebServiceProcess.AutomatedGeneratorsEnum.values())
				.filter(d -> uri.contains(d.getUrl()))
				.findFirst()
				.orElse(null);

		return webServiceProcessIdEnum != null ? webServiceProcessIdEnum.getWebServiceProcessId() : null;
	}

	/**
	 * For example truncate("abcdef", 4) gives "abcd"; null and strings within the limit are
	 * returned unchanged.
	 */
	public static String truncate(String s, int maxLen) {
		return (s != null && s.length() > maxLen) ? s.substring(0, maxLen) : s;
	}

	/**
	 * Strings ending in "@" plus the hex hash, the default Object form, are rendered by
	 * reflection; other objects use their own toString, and null gives null.
	 */
	public static String getValue(Object result){
		String returnValue = null;
		if(null != result){
			if(result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))){
				returnValue = ReflectionToStringBuilder.toString(result);
			}else{
				returnValue = result.toString();
			}
		}
		return returnValue;
	}

	/**
	 * If Jackson cannot serialize the object, String.valueOf is used instead, so logging never
	 * fails on this step.
	 */
	private static String serializeJson(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (Exception e) {
			return String.valueOf(obj);
		}
	}
}
