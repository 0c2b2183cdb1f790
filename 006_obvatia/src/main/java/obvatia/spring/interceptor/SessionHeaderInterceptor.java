/*
 * Rebuilds the caller's server-side session from a request header before each handled request and
 * discards it afterwards. preHandle reads the session header and deserializes it into a
 * RestSessionDTO. createSession turns that DTO into a Session, replaces its business unit, user
 * profile, language and workstation with entries from RestAppServerCache, and pushes it onto
 * ServerSessionMgr's current session object. afterCompletion removes that object.
 */
package obvatia.spring.interceptor;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.RestAppServerCache;
import obvatia.bl.session.RestSessionDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.rest.exception.RestUnauthorizedException;
import obvatia.spring.security.ApiErrorResponse;
import obvatia.util.Holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class SessionHeaderInterceptor implements HandlerInterceptor {

	@Autowired
	private RestAppServerCache restAppServerCache;

	public static final String ABS_SESSION_HEADER = "X-Abs-Session";
	public static final String ABS_MOBILE_SESSION_HEADER = "Abs-Mobile-Session";
	public static final String MISSING_SESSION_HEADER = "ABS Session Header is missing!";

	public static final String APPLICATION_JSON = "application/json";
	public static final String UTF8 = "UTF-8";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {

		String value = request.getHeader(ABS_SESSION_HEADER);
		String mobileHeader = request.getHeader(ABS_MOBILE_SESSION_HEADER);

		// Examples: a mobile header of "x" with no ABS header passes; both headers missing or
		// empty throws; an empty mobile header with a non-empty ABS header builds a session.
		if ((mobileHeader != null && !mobileHeader.isEmpty()) || (value != null && !value.isEmpty())) {

			// The mobile header takes precedence over the ABS header, so the request proceeds with
			// no session pushed.
			if (mobileHeader != null && !mobileHeader.isEmpty())
				return true;

			ObjectMapper objectMapper = new ObjectMapper();
			RestSessionDTO restSessionDTO;
			try {
				// The header is expected as Base64-encoded JSON; fall back to plain JSON otherwise.
				byte[] decode = Base64.getDecoder().decode(value);
				restSessionDTO = objectMapper.readValue(decode, RestSessionDTO.class);
			} catch (Exception e) {
				// Reached when the value is not valid Base64 or the decoded bytes do not map to a
				// RestSessionDTO. If the raw string is not valid JSON either, this exception
				// leaves preHandle and the handler never runs.
				restSessionDTO = objectMapper.readValue(value, RestSessionDTO.class);
			}

			createSession(restSessionDTO);
		} else {
			// With neither header present, the request is refused with a RestUnauthorizedException
			// carrying the code ABS011.
			throw new RestUnauthorizedException("ABS011");
		}
		return true;
	}

	/**
	 * A failure in any cache lookup is logged and the remaining lookups are skipped. The session
	 * is still pushed, keeping whatever fields were set before the failure.
	 */
	private void createSession(RestSessionDTO restSessionDTO) {
		Session session = restSessionDTO.toSession();

		try {
			BusinessUnit businessUnit = getBusinessUnitFromCache(session);
			session.updateBusinessUnit(businessUnit);

			// Must come before the language lookup, whose fallback reads the session's user
			// profile, so that the fallback sees the cached profile rather than the deserialized
			// one.
			SysUserProfile sysUserProfile = getSysUserFromCache(session);
			session.setSysUserProfile(sysUserProfile);

			Language language = getSessionLanguageFromCache(session);
			session.updateCurrentLanguage(language);
			session.setCurrentLanguageForMenu(language);

			Workstation workstation = getWorkstationFromCache(session);
			session.setWorkstation(workstation);
		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

		}

		((LinkedList) ServerSessionMgr.getCurrentSessionObject().get()).push(new Holder<>(session));
	}

	private Language getSessionLanguageFromCache(Session session) {
		Language language = session.getCurrentLanguage();
		// An ID of zero or below skips the cache, and a cache miss also falls through. Example: a
		// current language ID of 4 with no cached entry returns the user profile's language.
		if (language != null && language.getID() > 0) {
			Language languageFromCache = restAppServerCache.getLanguage(language.getID());
			if (languageFromCache != null)
				return languageFromCache;
		}
		SysUserProfile sysUserProfile = session.getSysUserProfile();
		return sysUserProfile.getLanguage();
	}

	private Workstation getWorkstationFromCache(Session session) {
		// Looks up by the ID carried in the deserialized session. A session without a workstation
		// throws here, and createSession logs that exception.
		return restAppServerCache.getWorkstation(session.getWorkstation().getID());
	}

	private SysUserProfile getSysUserFromCache(Session session) {
		return restAppServerCache.getSysUserProfile(session.getSysUserProfile().getID());
	}

	private BusinessUnit getBusinessUnitFromCache(Session session) {
		return restAppServerCache.getBusinessUnit(session.getCurrentBusinessUnit().getID());
	}

	private void addErrorToResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ApiErrorResponse errorResponse = new ApiErrorResponse();
		errorResponse.setErrorStatus(HttpStatus.BAD_REQUEST.value());
		errorResponse.setErrorType(HttpStatus.BAD_REQUEST.getReasonPhrase());
		errorResponse.setErrorMessage(MISSING_SESSION_HEADER);
		errorResponse.setPath(request.getRequestURL().toString());
		response.setContentType(APPLICATION_JSON);
		response.setCharacterEncoding(UTF8);
		response.getWriter().write(errorResponse.toJson());
	}

	/**
	 * Spring calls this only for requests whose preHandle returned true, whether or not the
	 * handler threw, so a session pushed by createSession is not left behind.
	 */
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		ServerSessionMgr.getCurrentSessionObject().remove();
	}

}
