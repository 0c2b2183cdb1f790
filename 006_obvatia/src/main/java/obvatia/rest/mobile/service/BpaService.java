/*
 * Wraps each mobile request in a server session and forwards it to WebservicesMgr, which does the
 * actual work and builds the response DTO. Every public method except logout follows the same
 * steps: log the device in from the request's mobile device info, bind the matching server Session
 * to the current-session holder, call the manager, and return what it gives back. Exceptions
 * raised inside the try are not rethrown. They become an error code on the response, taken either
 * from a WebServicesException or from HelperService.parseException. The session is logged out and
 * unbound only when the call produced no response or an error code other than OK. A call answered
 * with OK, or with no error code at all, leaves the session bound.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.util.HelperService;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.bpa.request.BPAAddReplacementMatRequestDTO;
import obvatia.dto.bpa.request.BPABulkPackingRequestDTO;
import obvatia.dto.bpa.request.BPACompletePackingRequestDTO;
import obvatia.dto.bpa.request.BPADeliveryDayRequestDTO;
import obvatia.dto.bpa.request.BPAFullyPackProductRequestDTO;
import obvatia.dto.bpa.request.BPALogOutDTO;
import obvatia.dto.bpa.request.BPAProcessScanMatForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAReturnItemsRequestDTO;
import obvatia.dto.bpa.request.BPAReturnQtyProductRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlContainerRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlRequestDTO;
import obvatia.dto.bpa.request.BPAScanCustomerLogoMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanHiveLocationRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatsForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.request.BPAStoreMatRequestDTO;
import obvatia.dto.bpa.request.BPASystemUserRequestDTO;
import obvatia.dto.bpa.request.BPAUndoMatScanRequestDTO;
import obvatia.dto.bpa.response.BPAAddReplacementMatResponseDTO;
import obvatia.dto.bpa.response.BPABulkPackingLineReponseDTO;
import obvatia.dto.bpa.response.BPACompletePackingResponseDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlsResponseDTO;
import obvatia.dto.bpa.response.BPAScanCustomerLogoMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanHiveLocationResponsetDTO;
import obvatia.dto.bpa.response.BPAScanMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanMatsForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortageResponseDTO;
import obvatia.dto.bpa.response.BPAStoreMatResponseDTO;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.bpa.response.BPAUndoMatScanResponseDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ExceptionHandler;
import obvatia.util.Holder;

import java.util.LinkedList;

import org.springframework.stereotype.Service;

@Service
public class BpaService {

	/**
	 * Does the business work for every public method except logout. Each of those methods passes
	 * its request DTO here unchanged and, on normal return, hands back whatever object comes back,
	 * including null.
	 */
	private WebservicesMgr webservicesMgr;
	/**
	 * Turns the request's mobile device info into a UserSession and later logs that session out by
	 * its UUID. A null login result is reported to the client as error code 1000.
	 */
	private AuthenticationMgr authenticationMgr;
	/**
	 * Resolves a UserSession's UUID into the server-side Session that gets bound. The binding
	 * itself goes through the static ServerSessionMgr.getCurrentSessionObject(), not through this
	 * field.
	 */
	private ServerSessionMgr serverSessionMgr;
	
	/**
	 * Logs the device in, then calls the manager's loginBPAUserAndRetrieveData with the same
	 * request. On success the session stays bound; on any failure it is logged out in the finally
	 * block.
	 */
	public BPASystemUserResponseDTO login (BPASystemUserRequestDTO bpaSystemUserRequestDTO) {
		// This fresh DTO receives the error code if either call throws. response is reassigned
		// only when loginBPAUserAndRetrieveData returns normally, so the catch blocks never see
		// null here.
		BPASystemUserResponseDTO response = new BPASystemUserResponseDTO();
		// Stays null unless tryEstablishSession returns normally. A failure inside it, including
		// error 1000, therefore leaves nothing for cleanUpSession to log out.
		UserSession session = null;
		try {
			// Runs before the manager call, so the server Session is bound while the manager
			// works. A null request or missing device info DTO throws here and is caught by the
			// generic handler below.
			session = tryEstablishSession(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.loginBPAUserAndRetrieveData(bpaSystemUserRequestDTO);
		} catch (WebServicesException webServEx) {
			// Uses the code the exception carries. For example, a device whose login returns null
			// arrives here with 1000.
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			// Any other exception is turned into an error code by HelperService.parseException,
			// including a NullPointerException from an incomplete request.
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			// Worked cases: a manager DTO with OK keeps the session. A DTO with a null error code
			// also keeps it, because the null check short-circuits. Code 1000 after a failed login
			// calls cleanUpSession with a null session, which does nothing. A null DTO is cleaned
			// up and null is returned.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}

	/**
	 * Same session wrapper around webservicesMgr.getDeliveryDays. On success the returned DTO is
	 * the manager's own object, not the one created on the next line.
	 */
	public BPADeliveryDaysResponseDTO getDeliveryDays(BPADeliveryDayRequestDTO deliveryDayRequestDTO) {
		BPADeliveryDaysResponseDTO response = new BPADeliveryDaysResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());			
			response = webservicesMgr.getDeliveryDays(deliveryDayRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {			
			// equals is called on getErrorCode(), which the null check before it guarantees is
			// non-null. The comparison is case-sensitive, so any spelling other than exactly OK
			// counts as a failure.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	/**
	 * Differs from getDeliveryDays only in the manager method it calls. Both share request and
	 * response types, so a client reads the same DTO shape from either.
	 */
	public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(BPADeliveryDayRequestDTO deliveryDayRequestDTO) {
		BPADeliveryDaysResponseDTO response = new BPADeliveryDaysResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());			
			response = webservicesMgr.getDeliveryDaysForStepPacking(deliveryDayRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {			
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	/**
	 * Wraps webservicesMgr.getRouteControls. A WebServicesException from the manager leaves
	 * response as the empty DTO created below, carrying only the error code.
	 */
	public BPARouteControlsResponseDTO getRouteControls(BPARouteControlRequestDTO routeControlRequestDTO) {
		BPARouteControlsResponseDTO response = new BPARouteControlsResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(routeControlRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.getRouteControls(routeControlRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
 			// Only this path releases the session after a failure. After a successful call this
 			// method does not log the session out.
 			if (response == null || (response.getErrorCode() != null 
 					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	/**
	 * Step-packing variant of getRouteControls with the same request and response types; only the
	 * manager call differs.
	 */
	public BPARouteControlsResponseDTO getRouteControlsForStepPacking(BPARouteControlRequestDTO routeControlRequestDTO) {
		BPARouteControlsResponseDTO response = new BPARouteControlsResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(routeControlRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.getRouteControlsForStepPacking(routeControlRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			
 			if (response == null || (response.getErrorCode() != null 
 					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}

	/**
	 * Returns the manager's bulk packing line DTO. The same response type also comes back from the
	 * BPA2 and logo mat variants below, so callers cannot tell the three apart by type.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLines(BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bulkPackingRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.getBulkPackingLines(bulkPackingRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
 		} catch (Exception e) {
 			// Whatever parseException yields becomes the error code. That value decides whether
 			// the finally block below treats the call as failed.
 			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	/**
	 * Same as getBulkPackingLines, but calls getBulkPackingLinesForBPA2 on the manager.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bulkPackingRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.getBulkPackingLinesForBPA2(bulkPackingRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
 		} catch (Exception e) {
 			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	/**
	 * Shares request and response types with the two bulk packing methods above and is routed to
	 * the manager's getBulkPackingLogoMats.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bulkPackingRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.getBulkPackingLogoMats(bulkPackingRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
 		} catch (Exception e) {
 			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
	}
	
	
	/**
	 * Logs the device in, looks up its server Session and makes that Session the only entry of a
	 * new list in the current-session holder. It returns the UserSession so the caller can later
	 * log it out. It throws WebServicesException 1000 when the login yields null.
	 */
	private UserSession tryEstablishSession(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);
		// Checked before anything is bound, so a rejected device leaves the current-session holder
		// as it was.
		if (session == null) {
			throw new WebServicesException("1000");
		}
		// The UUID returned by the login selects which server-side Session is bound below.
		Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());
		// Replaces any list left from an earlier call with an empty one, so after the push the
		// list holds exactly one Session. The set must come before the get, or the push would go
		// to whatever list was there before.
		ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<Holder<Session>>());
		// push adds at the head of the LinkedList, so this Session is the first element of the
		// list.
		ServerSessionMgr.getCurrentSessionObject().get().push(new Holder<Session>(actualSession));
		return session;
	}
	
	/**
	 * Undoes tryEstablishSession by logging the session out by UUID, then removing the
	 * current-session holder's value. A null session, which callers have whenever establishing
	 * failed, makes it do nothing, so the holder is then left as it was.
	 */
	private void cleanUpSession (UserSession session) {
		if (session != null) {
			try {
				authenticationMgr.logout(session.getSessionUUID());
			} catch (Exception ex) {
				// A logout failure is converted and its result discarded. It does not propagate,
				// so the removal below still runs.
				HelperService.parseException(ex);
			}
			// Runs whenever session was non-null, clearing the binding made in tryEstablishSession
			// even if the logout above failed.
			ServerSessionMgr.getCurrentSessionObject().remove();
		}
	}
	
    /**
     * Forwards a mat scan to the manager inside the usual wrapper. If the manager answers with an
     * error code other than OK, the session ends as well as the code being reported.
     */
    public BPAScanMatResponseDTO scanMat (BPAScanMatRequestDTO scanMatRequestDTO) {
    	BPAScanMatResponseDTO response = new BPAScanMatResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(scanMatRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.scanMat(scanMatRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			// The session opened at the start of this call is the one released, since
			// cleanUpSession logs out by its UUID.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Calls scanCustomerLogoMat on the manager. It shares its request and response types with
     * updateCustomerLogoMatRecords further down.
     */
    public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat (BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) {
    	BPAScanCustomerLogoMatResponseDTO response = new BPAScanCustomerLogoMatResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bpaScanCustomerLogoMatRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.scanCustomerLogoMat(bpaScanCustomerLogoMatRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * The result is whatever the manager's scanMatsForPack2 returns. The session survives unless
     * that DTO is null or carries a non-OK code.
     */
    public BPAScanMatsForPack2ResponseDTO scanMatsForPack2 (BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO) {
    	BPAScanMatsForPack2ResponseDTO response = new BPAScanMatsForPack2ResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bpaScanMatsForPack2RequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.scanMatsForPack2(bpaScanMatsForPack2RequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }

    /**
     * A null request or missing device info fails before any session exists. The caught exception
     * becomes the error code, and no logout is attempted.
     */
    public BPARouteControlContainerResponseDTO scanRouteControlContainer (BPARouteControlContainerRequestDTO bpaRouteControlContainerRequestDTO){
       BPARouteControlContainerResponseDTO response = new BPARouteControlContainerResponseDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(bpaRouteControlContainerRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.scanRouteControlContainer(bpaRouteControlContainerRequestDTO);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }

    /**
     * Forwards to scanActiveStockLocation using the hive location request and response DTOs, which
     * unlinkMatFromStockLocation reuses.
     */
    public BPAScanHiveLocationResponsetDTO scanActiveStockLocation (BPAScanHiveLocationRequestDTO bpaScanHiveLocationRequestDTO){
        BPAScanHiveLocationResponsetDTO response = new BPAScanHiveLocationResponsetDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(bpaScanHiveLocationRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.scanActiveStockLocation(bpaScanHiveLocationRequestDTO);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }

    /**
     * Uses the same DTO pair as scanActiveStockLocation with a different manager operation, so a
     * client reads success or failure from the same error code field.
     */
    public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation (BPAScanHiveLocationRequestDTO bpaScanHiveLocationRequestDTO){
        BPAScanHiveLocationResponsetDTO response = new BPAScanHiveLocationResponsetDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(bpaScanHiveLocationRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.unlinkMatFromStockLocation(bpaScanHiveLocationRequestDTO);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }
    
    /**
     * Delegates to webservicesMgr.shortProduct. Any exception from the manager is returned as an
     * error code on the shortage DTO rather than thrown.
     */
    public BPAShortageResponseDTO shortProduct (BPAShortageRequestDTO shortageRequestDTO) {
    	BPAShortageResponseDTO response = new BPAShortageResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(shortageRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.shortProduct(shortageRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Pack2 variant of shortProduct with its own request and response types. The local name
     * shortageRequestDTO holds a BPAShortPack2RequestDTO.
     */
    public BPAShortPack2ResponseDTO shortProductForPack2 (BPAShortPack2RequestDTO shortageRequestDTO) {
    	BPAShortPack2ResponseDTO response = new BPAShortPack2ResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(shortageRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.shortProductForPack2(shortageRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Delegates to webservicesMgr.storeMat under a freshly bound session.
     */
    public BPAStoreMatResponseDTO storeMat (BPAStoreMatRequestDTO storeMatRequestDTO) {
    	BPAStoreMatResponseDTO response = new BPAStoreMatResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(storeMatRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.storeMat(storeMatRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			// Cleanup here runs only after the manager's DTO, or its absence, is known, so a store
			// reported as failed never leaves the session bound.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Reuses the DTOs of scanCustomerLogoMat but calls updateCustomerLogoMatRecords on the
     * manager.
     */
    public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords (BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO){
    	BPAScanCustomerLogoMatResponseDTO response = new BPAScanCustomerLogoMatResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bpaScanCustomerLogoMatRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.updateCustomerLogoMatRecords(bpaScanCustomerLogoMatRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Delegates to webservicesMgr.fullyPackProduct. The empty DTO created below is returned only
     * when an exception occurred, carrying the error code.
     */
    public BPAFullyPackProductResponseDTO fullyPackProduct (BPAFullyPackProductRequestDTO bpaFullyPackProductRequestDTO){
    	BPAFullyPackProductResponseDTO response = new BPAFullyPackProductResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bpaFullyPackProductRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.fullyPackProduct(bpaFullyPackProductRequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }

    /**
     * Sends a return items request to the manager's getProductsForStockRoomLocation and returns
     * its BPAReturnItemsResponseDTO.
     */
    public BPAReturnItemsResponseDTO getProductsForStockRoomLocation (BPAReturnItemsRequestDTO returnItemsRequestDTO){
        BPAReturnItemsResponseDTO response = new BPAReturnItemsResponseDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(returnItemsRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.getProductsForStockRoomLocation(returnItemsRequestDTO);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }

    /**
     * Delegates to webservicesMgr.completePacking. As in every wrapped method, a non-OK code both
     * reaches the client and ends the session.
     */
    public BPACompletePackingResponseDTO completePacking (BPACompletePackingRequestDTO bpaCompletePackingRequest){
        BPACompletePackingResponseDTO response = new BPACompletePackingResponseDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(bpaCompletePackingRequest.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.completePacking(bpaCompletePackingRequest);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }

    /**
     * Delegates to webservicesMgr.returnQtyProduct under the same session and error code handling.
     */
    public BPAReturnQtyProductResponseDTO returnQtyProduct (BPAReturnQtyProductRequestDTO returnQtyProductRequestDTO){
        BPAReturnQtyProductResponseDTO response = new BPAReturnQtyProductResponseDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(returnQtyProductRequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
            response = webservicesMgr.returnQtyProduct(returnQtyProductRequestDTO);
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            if (response == null || (response.getErrorCode() != null
                    && !response.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return response;
    }

    /**
     * Never calls the manager. It opens a session for the device only so that cleanUpSession has
     * one to log out, and returns a new empty BPALogOutDTO in every case. The request's own DTO
     * type is reused as the response type.
     */
    public BPALogOutDTO logout (BPALogOutDTO bpaLogOutDTO) {
        BPALogOutDTO response = new BPALogOutDTO();
        UserSession session = null;
        try {
            session = tryEstablishSession(bpaLogOutDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
        } catch (Exception e) {
            // The failure is only logged and no error code is set, so the client gets the same
            // empty DTO as on success. session stays null in this case, so the finally block logs
            // nothing out.
            ExceptionHandler.handleWithLogOnly(e, "Couldn't log out bpa user!");
        } finally {
            // Unconditional, unlike the other methods: a session established above is always
            // logged out and unbound here.
            cleanUpSession(session);
        }
    	return response;
    }
    
    /**
     * Delegates to webservicesMgr.addReplacementMat. A WebServicesException leaves the empty DTO
     * below holding only its code.
     */
    public BPAAddReplacementMatResponseDTO addReplacementMat(BPAAddReplacementMatRequestDTO addMatReplacementRequest) {
    	BPAAddReplacementMatResponseDTO response = new BPAAddReplacementMatResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(addMatReplacementRequest.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.addReplacementMat(addMatReplacementRequest);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Delegates to webservicesMgr.undoMatScan under the usual wrapper.
     */
    public BPAUndoMatScanResponseDTO undoMatScan(BPAUndoMatScanRequestDTO undoMatScanRequest) {
    	BPAUndoMatScanResponseDTO response = new BPAUndoMatScanResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(undoMatScanRequest.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.undoMatScan(undoMatScanRequest);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			// The session stays bound after a successful undo, just as it does after the scan it
			// reverses.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
    
    /**
     * Delegates to webservicesMgr.processScanMatForPack2. This is a separate manager call from
     * scanMatsForPack2, with its own request and response types.
     */
    public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(BPAProcessScanMatForPack2RequestDTO bpaProcessScanMatForPack2RequestDTO) {
    	BPAProcessScanMatForPack2ResponseDTO response = new BPAProcessScanMatForPack2ResponseDTO();
		UserSession session = null;
		try {
			session = tryEstablishSession(bpaProcessScanMatForPack2RequestDTO.getRestMobileDeviceInfoDTO().getMobileDeviceInfo());
			response = webservicesMgr.processScanMatForPack2(bpaProcessScanMatForPack2RequestDTO);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperService.parseException(e));
 		} finally {
			// As in every wrapped method, a null DTO from the manager triggers cleanup and is
			// still returned to the caller as null.
			if (response == null || (response.getErrorCode() != null
					&& !response.getErrorCode().equals("OK"))) {
				cleanUpSession(session);
			}
		}
		return response;
    }
}
