/*
 * Turns exceptions thrown by Spring REST controllers into HTTP error responses. handleConflict
 * first logs the exception with request details, then picks a status by exception type: 401, 409,
 * 422 or 500. RestWebServicesException is the exception: it is answered by RestResponseHelper
 * instead. The other branches go through handleExceptionInternal, which is overridden to build a
 * RestErrorResponse in createResponseEntity. That method prefers the cause's message (reduced to
 * its ORA- code when it has one) and records the request through the server session.
 */
package obvatia.rest.exception;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.util.ABSStringUtils;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Spring REST controllers exception handler
 */
@ControllerAdvice
public class RestResponseExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Used only when recording the request in the server session fails.
     */
    private static final Logger handlerLogger = LogManager.getLogger();

    /**
     * Used to run logRequest inside a server session for each error response built here.
     */
    @Autowired
    private ServerSessionMgr serverSessionMgr;

    /**
     * Builds the response for RestWebServicesException, which skips the common path below.
     */
    @Autowired
    private RestResponseHelper restResponseHelper;

    /**
     * @param ex The exception that needs to be handled
     * @param request The web request
     * @return A response Entity object
     */
    @ExceptionHandler({ServerArchipelException.class, RuntimeException.class, RestValidationException.class, RestWebServicesException.class})
    protected ResponseEntity<?> handleConflict(Exception ex, WebRequest request)
    {

        // Parameters are written as "key -> [v1, v2]" joined by ", ". For the X-Abs-Session
        // header, only its presence is logged, not its value. The full stack trace is appended.
        ExceptionHandlerServer.addToLog("An exception " + ex.getClass().getSimpleName() + " has ocurred: " + ex.getMessage()
            + " for request: " + request.getDescription(true) + " with parameters: " + request.getParameterMap().entrySet().stream().
                    map(entry -> entry.getKey() + " -> " + Arrays.toString(entry.getValue())).collect(Collectors.joining(", ")) +
                " and X-Abs-Session header present: " + (request.getHeaderValues("X-Abs-Session") != null) + "\n" + ABSStringUtils.getPrintStackTrace(ex));

        // Branches are tested top to bottom and the first match wins, so the more specific types
        // must stay ahead of the ServerArchipelException branch and the fallback.
        if(ex instanceof ProviderNotFoundException || ex instanceof RestUnauthorizedException)
        {
            String bodyOfResponse = ex.getMessage();
            return handleExceptionInternal(ex, bodyOfResponse,
                    new HttpHeaders(), HttpStatus.UNAUTHORIZED, request);
        }
        else if (ex instanceof RecordChangedException) {
            // Uses getOriginalMessage rather than getMessage as the response body.
            String bodyOfResponse = ((RecordChangedException) ex).getOriginalMessage();
            return handleExceptionInternal(ex, bodyOfResponse,
                    new HttpHeaders(), HttpStatus.CONFLICT, request);
        }
        else if (ex instanceof RestValidationException) {
            String bodyOfResponse = ex.getMessage();
            return handleExceptionInternal(ex, bodyOfResponse,
                    new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
        }
        else if(ex instanceof RestWebServicesException) {
            // Returns the helper's response directly, so createResponseEntity and its session
            // logging are not used for this type.
            return restResponseHelper.getRestErrorResponse(ex);
        }
        else if(ex instanceof ServerArchipelException) {
            String bodyOfResponse = ex.getMessage();
            return handleExceptionInternal(ex, bodyOfResponse,
                    new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
        } else {
            // The fallback sends an empty body. createResponseEntity still replaces it with the
            // cause's message when there is one.
            return handleExceptionInternal(ex, "",
                    new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
        }
    }

    /**
     * @param ex The exception that was caught
     * @param body The body of the response
     * @param headers The http headers of the response
     * @param statusCode The response status code
     * @param request The web request
     * @return A response entity
     */
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(
            Exception ex, @Nullable Object body, HttpHeaders headers, HttpStatusCode statusCode, WebRequest request) {
            // Headers are ignored. Because the base class also routes its own standard Spring MVC
            // exceptions here, those get the same RestErrorResponse format.
            return createResponseEntity(ex, body, statusCode, request);

    }

    /**
     * Creates the error response entity
     * @param ex The exception that was caught
     * @param body The body
     * @param statusCode The http status code
     * @param request The web request
     * @return The error response entity
     */
    private ResponseEntity<Object> createResponseEntity(Exception ex, Object body, HttpStatusCode statusCode, WebRequest request) {

        // A null body becomes an empty message on the next line.
        String exceptionMessage = body != null ? String.valueOf(body) : null;

        // " \n" is removed before "\n" so that a space before a line break goes too, and no space
        // is added in its place. For example, "Bad value \nretry" becomes "Bad valueretry".
        exceptionMessage = exceptionMessage != null ? exceptionMessage.replace(" \n", "").replace("\n", "") : "";

        // A non-null cause message replaces the body text entirely. It is not stripped of line
        // breaks.
        String exceptionCause = ex.getCause() != null && ex.getCause().getMessage() != null ? ex.getCause().getMessage() : null;


        if(exceptionCause != null) {
            // Messages containing "ORA-" are reduced by extractORAErrorCode; any other cause
            // message is used as it stands.
            exceptionMessage = exceptionCause.contains("ORA-") ? ABSStringUtils.extractORAErrorCode(exceptionCause) : exceptionCause;
        }

        // The original status value is carried as a string, while the exception's own status
        // argument is always INTERNAL_SERVER_ERROR.
        RestWebServicesException exception = new RestWebServicesException(exceptionMessage,
            String.valueOf(statusCode.value()), HttpStatus.INTERNAL_SERVER_ERROR);

        // The casts require a servlet request and a status that is an HttpStatus instance, as
        // every constant passed from handleConflict is.
        RestErrorResponse response = new RestErrorResponse(exception,
            ((ServletWebRequest) request).getRequest().getRequestURI(), (HttpStatus) statusCode);
        // The processed message is set again explicitly on the response.
        response.setMessage(exceptionMessage);

        try {
            // The logged text falls back from the processed message to the exception's message,
            // and then to the exception's simple class name.
            String logMessage = !ABSStringUtils.isEmpty(exceptionMessage) ? exceptionMessage : ex.getMessage();
            serverSessionMgr.runInServerSession(
                (sessionMgr) -> (sessionMgr).logRequest
                    (statusCode.value(),
                        !ABSStringUtils.isEmpty(logMessage) ? logMessage : ex.getClass().getSimpleName(),
                        null, "", null));
        } catch (ServerArchipelException sae) {
            // A failure to record the request is only logged, so the error response is still
            // returned.
            handlerLogger.error("", sae);
        }
        // The HTTP status is the one chosen by the caller, not the INTERNAL_SERVER_ERROR given to
        // the exception above.
        return new ResponseEntity<>(response, statusCode);
    }
}
