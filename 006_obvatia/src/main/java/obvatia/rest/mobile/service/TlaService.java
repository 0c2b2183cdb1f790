/*
 * Forwards mobile truck-loading requests to WebservicesMgr, with a mobile-user session set up
 * around each call. Every public operation follows the same path: log the device in through
 * tryEstablishSession, hand the request to the matching WebservicesMgr method, and turn exceptions
 * into an error code on the response. The finally block calls cleanUpSession only when the result
 * is null or carries an error code other than "OK". So a successful call leaves the user logged in
 * and the current-session entry in place for later requests. logout is the exception to this
 * pattern: it always cleans up.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.util.HelperService;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.rest.RestSessionLogOutDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ExceptionHandler;
import obvatia.util.Holder;

import java.util.LinkedList;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
public class TlaService {

    /**
     * Performs the business operation for each request; its returned DTO replaces the local
     * default response.
     */
    private WebservicesMgr webservicesMgr;

    /**
     * Logs the mobile user in from device info in tryEstablishSession and logs the session out by
     * UUID in cleanUpSession.
     */
    private AuthenticationMgr authenticationMgr;

    /**
     * Maps a logged-in user's session UUID to the server Session object that is pushed as the
     * current session.
     */
    private ServerSessionMgr serverSessionMgr;

    /**
     * Serves as the template for the methods below: the default response, the session, the
     * delegate call and the conditional cleanup all follow the same shape.
     */
    public TLALoginResponseDTO login( TLALoginRequestDTO tlaLoginRequestDTO) {

		// Created up front so the catch blocks always have an object to set an error code on. The
		// delegate's result only replaces it if that call returns normally.
		TLALoginResponseDTO response = new TLALoginResponseDTO();
		UserSession session = null;
		try {
			// The session is established before delegating, so the delegate runs with the
			// current-session entry already set. If this throws, session stays null and the
			// finally block has nothing to clean up.
			session = tryEstablishSession(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.loginTLAUserAndRetrieveData(tlaLoginRequestDTO);

		} catch (WebServicesException webServEx) {
			// If the exception came from the delegate, the assignment below the session line never
			// happened, so the error lands on the fresh default response.
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			// Catches everything else, including a NullPointerException when the request has no
			// device info. The error code is whatever HelperService.parseException derives from
			// the exception.
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			// Decides whether to keep the session. For example, "OK" keeps it, "1000" drops it,
			// and a null error code also keeps it. A null response from the delegate is cleaned up
			// and then returned as null.
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
    }

    /**
     * Has the same session and error handling as login, delegating to route identification by
     * scan.
     */
    public TLAIdentifyRouteResponseDTO scanIdentifyRoute( TLAIdentifyRouteRequestDTO tlaIdentifyRouteRequestDTO) {

		TLAIdentifyRouteResponseDTO response = new TLAIdentifyRouteResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaIdentifyRouteRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.scanIdentifyRoute(tlaIdentifyRouteRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}

		return response;
    }

    /**
     * Follows the identical wrap-and-delegate pattern. A failure in the route-info lookup logs the
     * session out again.
     */
    public TLARouteInfoResponseDTO getRouteInfo(TLARouteInfoRequestDTO tlaRouteInfoRequestDTO) {

		TLARouteInfoResponseDTO response = new TLARouteInfoResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaRouteInfoRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.getRouteInfo(tlaRouteInfoRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
    }

   /**
    * Follows the same pattern as the methods above. Only the request type and the delegate method
    * differ.
    */
   public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(TLATruckLoadingInfoRequestDTO tlaTruckLoadingInfoRequestDTO){

		TLATruckLoadingInfoResponseDTO response = new TLATruckLoadingInfoResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaTruckLoadingInfoRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.getTruckLoadingInfo(tlaTruckLoadingInfoRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;

    }

	/**
	 * Scans an ID code via the delegate. A non-"OK" error code ends the session even though the
	 * scan itself may be retried.
	 */
	public TLAScanIDResponseDTO scanIDCodeForTruckLoading(TLAScanIDRequestDTO tlaScanIDRequestDTO) {

		TLAScanIDResponseDTO response = new TLAScanIDResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaScanIDRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.scanIDCodeForTruckLoading(tlaScanIDRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Processes a scanned ID code. Error handling and session cleanup match login exactly.
	 */
	public TLAProcessScanResponseDTO processIDCodeForTruckLoading(TLAProcessScanRequestDTO processScanRequestDTO) {

		TLAProcessScanResponseDTO response = new TLAProcessScanResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(processScanRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.processIDCodeForTruckLoading(processScanRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Merges containers through the delegate under a freshly established session.
	 */
	public TLAMergeContainersResponseDTO mergeContainers(TLAMergeContainersRequestDTO mergeContainersRequestDTO) {

		TLAMergeContainersResponseDTO response = new TLAMergeContainersResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(mergeContainersRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.mergeContainers(mergeContainersRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Fetches stop details. The session survives only a result whose error code is "OK" or null.
	 */
	public TLAStopDetailsResponseDTO getStopDetails(TLAStopDetailsRequestDTO tlaStopDetailsRequestDTO) {

		TLAStopDetailsResponseDTO response = new TLAStopDetailsResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaStopDetailsRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.getStopDetails(tlaStopDetailsRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Finishes truck loading through the delegate, with the same conditional cleanup in finally.
	 */
	public TLAFinishTruckLoadingResponseDTO finishTruckLoading(
			TLAFinishTruckLoadingRequestDTO finishTruckLoadingRequestDTO) {
		TLAFinishTruckLoadingResponseDTO response = new TLAFinishTruckLoadingResponseDTO();

		UserSession session = null;
		try {
			session = tryEstablishSession(finishTruckLoadingRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.finishTruckLoading(finishTruckLoadingRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Handles a scanned truck identification barcode under the same session rules.
	 */
	public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(
			TLATruckIdentificationRequestDTO tlaTruckIdentificationRequestDTO) {

		TLATruckIdentificationResponseDTO response = new TLATruckIdentificationResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaTruckIdentificationRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.scanTruckIdentificationBarcode(tlaTruckIdentificationRequestDTO);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Logs the device in only to obtain its session, then always logs it out. The returned DTO is
	 * a new, empty instance regardless of outcome.
	 */
	public RestSessionLogOutDTO logout(RestSessionLogOutDTO restSessionLogOutDTO) {
		RestSessionLogOutDTO response = new RestSessionLogOutDTO();
		UserSession session = null;
		try {
			// Needed so cleanUpSession has a session UUID to log out. If login yields no session,
			// the resulting exception is only logged.
			session = tryEstablishSession(restSessionLogOutDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

		} catch (Exception e) {
			// Failures are logged rather than reported, so the caller cannot tell a failed logout
			// from a successful one.
			ExceptionHandler.handleWithLogOnly(e, "Couldn't log out tla user!");
		} finally {
			// Runs on every path. When session is null, cleanUpSession does nothing.
			cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Marks an item ready for transfer via the delegate. Session handling matches the other
	 * operations.
	 */
	public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(
			@RequestBody TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO) {
		TLAMarkReadyForTransferResponseDTO response = new TLAMarkReadyForTransferResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(tlaMarkReadyForTransferRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.markReadyForTransfer(tlaMarkReadyForTransferRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/**
	 * Validates whether truck loading may be finished, with the same error-code-driven cleanup.
	 */
	public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(
			@RequestBody TLAValidateFinishTruckLoadingRequestDTO request) {
		TLAValidateFinishTruckLoadingResponseDTO response = new TLAValidateFinishTruckLoadingResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(request.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.validateFinishTruckLoading(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}		
		return response;
	}

	/**
	 * Reverses the processing of an ID code. Every exception from the body is converted into an
	 * error code on the response.
	 */
	public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(
			TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
		TLAUnprocessIDCodeForTruckLoadingResponseDTO response = new TLAUnprocessIDCodeForTruckLoadingResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(request.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			
			response = webservicesMgr.unprocessIDCodeForTruckLoading(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
		} finally {
			if (response == null || (response.getErrorCode() != null && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}		
		return response;	
	}

	/**
	 * Produces a logged-in UserSession and publishes its server Session as the sole entry of the
	 * current-session stack. Throws rather than returning null, so callers never receive a null
	 * session from here.
	 */
	private UserSession tryEstablishSession(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
        UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);
        // A null login result is turned into a WebServicesException with code "1000". Callers pass
        // that code back to the client through their WebServicesException handler.
        if (session == null)
            throw new WebServicesException("1000");
        // Resolves the server-side Session from the UUID of the session just created.
        Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());

        // Installs a new, empty list, discarding any stack left by an earlier call. Afterwards the
        // stack holds exactly one Holder.
        ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<Holder<Session>>());
        // push adds at the head of the LinkedList, so this Session is what a peek at the stack
        // returns.
        ServerSessionMgr.getCurrentSessionObject().get().push(new Holder<Session>(actualSession));
        return session;

    }

    /**
     * Undoes tryEstablishSession: it logs out by UUID and removes the current-session entry. A
     * null session means nothing was established, so nothing is done.
     */
    private void cleanUpSession(UserSession session) {
        if (session != null) {
            try {
                // Ends the authenticated session identified by the UUID from login.
                authenticationMgr.logout(session.getSessionUUID());
            } catch (Exception ex) {
                // Any logout failure is swallowed here. The value returned by parseException is
                // discarded.
                HelperService.parseException(ex);
            }
            // Sits outside the try, so the current-session entry is removed even when logout
            // throws.
            ServerSessionMgr.getCurrentSessionObject().remove();
        }
    }
}
