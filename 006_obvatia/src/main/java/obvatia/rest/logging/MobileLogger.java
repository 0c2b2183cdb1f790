/*
 * Wraps calls into the mobile controllers with around-advice that always times them and, when a
 * refreshed property turns it on, records each call's outcome through a server session. logAround
 * reads the flag and the current HTTP request before proceeding. It builds a "Class.method(args)"
 * label with listParameters and derives a status code from the returned value or the thrown
 * exception. In the finally block the elapsed time is written at warn level, and logRequest then
 * resolves the user from a bearer token and passes the status and the rendered result (getValue)
 * on. Exceptions raised while recording are logged and swallowed.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.rest.RestApiStatusCode;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.security.JwtTokenUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class MobileLogger {

	private static final Logger logger = LogManager.getLogger();
	private final ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private JwtTokenUtil jwtTokenUtil;
	
	public MobileLogger(ServerMgr serverMgr, JwtTokenUtil jwtTokenUtil) {
		this.serverMgr = serverMgr;
		this.jwtTokenUtil = jwtTokenUtil;
	}
	
	@Pointcut("within(obvatia.rest.mobile.controllers.LinenAssistantController)")
	public void linenController() {}
	
	@Pointcut("within(obvatia.rest.mobile.controllers..*)")
	public void mobileController() {}
	
	@Pointcut("@annotation(obvatia.rest.logging.ExcludeFromRestDBLogging)")
	public void testMethod() {}

	/**
	 * Advice applies to the union of both controller pointcuts, minus any method annotated
	 * ExcludeFromRestDBLogging.
	 */
	@Around("(mobileController() || linenController()) && !testMethod()")
	public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {

		// The flag is read once, before proceeding, so the same decision covers both the status
		// capture and the final write for this call.
		boolean logging = isLoggingEnabled();
		// Captured before proceeding because logRequest needs the request headers after the
		// controller has finished.
		HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		// Stays OK for any result that is not a RestApiStatusCode and for throwables that are not
		// ServerArchipelException.
		RestApiStatusCode returnCode = RestApiStatusCode.OK;
		Object result = null;
		String className = joinPoint.getSignature().getDeclaringTypeName();
		String methodName = joinPoint.getSignature().getName();
		// Arguments are rendered on entry, so the label shows their state before the controller
		// runs.
		String params = listParameters(joinPoint.getArgs());
		String message = className + "." + methodName + params;

		long start = System.currentTimeMillis();
		try {
			result = joinPoint.proceed();
			if (logging && result instanceof RestApiStatusCode restApiStatusCode) {
				returnCode = restApiStatusCode;
			}
		} catch (Throwable e) {
			if (logging && e instanceof ServerArchipelException) {
				if (e instanceof RestValidationException restValidationException) {
					returnCode = restValidationException.getStatusCode();
				} else {
					returnCode = RestApiStatusCode.INTERNAL_SERVER_ERROR;
				}
			}
			// The original throwable is rethrown unchanged; only the recorded status code differs.
			throw e;
		} finally {
			long elapsedTime = System.currentTimeMillis() - start;
			// Timing is written whether or not logging is enabled.
			logger.warn("Method {} execution time : {} ms", message, elapsedTime);
			if (logging) {
				// When the call threw, result is still null here, so a null result is recorded.
				logRequest(servletRequest, returnCode, result, message);
			}
		}
		return result;
	}

	/**
	 * An object whose toString ends with "@" plus its hash in hex (the default Object form, e.g.
	 * "a.B@1b6d3586") is dumped field by field by reflection instead; null gives null.
	 */
	private String getValue(Object result) {
		String returnValue = null;
		if (null != result) {
			if (result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))) {
				returnValue = ReflectionToStringBuilder.toString(result);
			} else {
				returnValue = result.toString();
			}
		}
		return returnValue;
	}

	/**
	 * Skips HttpServletRequest arguments and joins the rest with ", ": args (request, 5, "x") give
	 * "(5, x)", no args give "()".
	 */
	private String listParameters(Object[] objects) {
		String s = "(";
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof HttpServletRequest) {
				continue;
			} else {
				params.add(objects[i]);
			}
		}
		for (int i = 0; i < params.size(); i++) {
			s += params.get(i) + (i < params.size() - 1 ? ", " : "");
		}
		return s + ")";
	}

	/**
	 * The user defaults to the fixed gateway name unless a "Bearer " header carries a token that
	 * is non-empty and not the literal "null"; substring(7) drops that prefix.
	 */
	private void logRequest(HttpServletRequest request, RestApiStatusCode returnCode, Object result, String message) {
		String authorizationHeader = request.getHeader("Authorization");
		String user = "ABSMobileGateway";
		if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
			String token = authorizationHeader.substring(7);
			if (token != null && !token.isEmpty() && !"null".equals(token)) {
				user = jwtTokenUtil.getUsernameFromToken(token);
			}
		}
		try {
			// Copied into a final local because the lambda may only capture effectively final
			// variables.
			final String username = user;
			serverSessionMgr.callInServerSession(mgr -> {
				mgr.logRequest(returnCode.getValue(), getValue(result), "ABSMobileGateway", String.valueOf(returnCode.getValue()), username);
				return null;
			});
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	
	/**
	 * Reads the property anew on every call with default "NO"; only "YES" in any case enables
	 * logging, and an IOException disables it.
	 */
	private boolean isLoggingEnabled(){
		String value = null;
		try {
			value = serverMgr.getRefreshedPropertiesFile().getProperty("TRANSACTIONDEBUGMOBILEGATEWAYWEBSERVICELOG", "NO");
		} catch (IOException e) {
			logger.error("", e);
			return false;
		}
		return "YES".equalsIgnoreCase(value);
	}

}
