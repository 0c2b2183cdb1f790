/*
 * Runs each exchange-cart-assistant request inside a server-side user session. It logs the mobile
 * device in, binds the resulting session to the current thread, calls the matching WebservicesMgr
 * operation and returns its DTO. The three public methods share one pattern, and any exception
 * becomes an error code on the response instead of being thrown. The shared state is the
 * per-thread session slot in ServerSessionMgr: tryEstablishSession fills it, and cleanUpSession
 * empties it only when the outcome is not OK.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.util.HelperService;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.Holder;

import java.util.LinkedList;

import org.springframework.stereotype.Service;

@Service
public class EcaService {

    private WebservicesMgr webservicesMgr;
    private AuthenticationMgr authenticationMgr;
    private ServerSessionMgr serverSessionMgr;

    public ECALoginResponseDTO login(ECALoginRequestDTO ecaLoginRequestDTO) {

        // Created up front so the catch blocks have an object to set an error code on. The
        // assignment below replaces it only if the web-service call returns.
        ECALoginResponseDTO loginResponse = new ECALoginResponseDTO();
        UserSession session = null;

        try {
            session = tryEstablishSession(ecaLoginRequestDTO.getMobileDeviceInfoDTO().getMobileDeviceInfo());

            loginResponse = webservicesMgr.loginECAUserAndRetrieveData(ecaLoginRequestDTO);

        } catch (WebServicesException webServEx) {
            loginResponse.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            loginResponse.setErrorCode(HelperService.parseException(e));
        } finally {
            // the session is kept only when the call succeeded
            if (loginResponse == null || (loginResponse.getErrorCode() != null && !loginResponse.getErrorCode().equals("OK"))) {
                // For example, if the web-service call throws a WebServicesException, the response
                // carries that code, the code is not "OK", and the session opened above is logged
                // out. A null code or "OK" keeps the session.
                cleanUpSession(session);
            }
        }
        return loginResponse;
    }

    private UserSession tryEstablishSession(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
        // Login uses the device info exactly as the request sent it. A null session becomes
        // WebServicesException "1000", which the callers copy into the response error code.
        UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);

        if (session != null) {
            Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());
            // Replaces whatever the thread held with a fresh list, so the pushed Holder becomes
            // its only element.
            ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<>());
            final LinkedList sessionList = (LinkedList) ServerSessionMgr.getCurrentSessionObject().get();
            sessionList.push(new Holder<>(actualSession));
        } else {
            throw new WebServicesException("1000");
        }
        return session;
    }

    /**
     * Does nothing for a null session, which is the case when login itself failed. A failing
     * logout is swallowed after parseException, and the thread's session slot is removed either
     * way.
     */
    private void cleanUpSession(UserSession session) {
        if (session != null) {
            try {
                authenticationMgr.logout(session.getSessionUUID());
            } catch (Exception ex) {
                HelperService.parseException(ex);
            }
            ServerSessionMgr.getCurrentSessionObject().remove();
        }
    }

    public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO scanContainerRequestDTO) {

        ECAScanContainerResponseDTO scanResponse = new ECAScanContainerResponseDTO();
        UserSession session = null;

        try {
            session = tryEstablishSession(scanContainerRequestDTO.getMobileDeviceInfoDTO().getMobileDeviceInfo());

            scanResponse = webservicesMgr.scanContainer(scanContainerRequestDTO);

        } catch (WebServicesException webServEx) {
            // Same flow as login: a failure before or during scanContainer is recorded on the
            // response, and the session is logged out unless the code is null or "OK".
            scanResponse.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            scanResponse.setErrorCode(HelperService.parseException(e));
        } finally {
            if (scanResponse == null || (scanResponse.getErrorCode() != null && !scanResponse.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return scanResponse;
    }

    public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO processCountsRequestDTO) {

        ECAProcessCountsResponseDTO processCountsResponse = new ECAProcessCountsResponseDTO();
        UserSession session = null;

        try {
            session = tryEstablishSession(processCountsRequestDTO.getMobileDeviceInfoDTO().getMobileDeviceInfo());

            processCountsResponse = webservicesMgr.processCounts(processCountsRequestDTO);

        } catch (WebServicesException webServEx) {
            processCountsResponse.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            processCountsResponse.setErrorCode(HelperService.parseException(e));
        } finally {
            // Same cleanup rule as the other two methods, so a successful counts call leaves the
            // session logged in and the thread slot set.
            if (processCountsResponse == null || (processCountsResponse.getErrorCode() != null && !processCountsResponse.getErrorCode().equals("OK"))) {
                cleanUpSession(session);
            }
        }
        return processCountsResponse;
    }


}
