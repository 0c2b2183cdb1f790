/*
 * Serves the route-assistant mobile calls. Each public method takes a request DTO plus the raw
 * session header, fills the request's user and password from that header, logs the device in as
 * the RA app, calls one WebservicesMgr operation and returns its result. Unlike the exchange-cart
 * flow, every method logs out and clears the thread-bound session in finally, whatever the
 * outcome. Failures never propagate. A WebServicesException supplies its own error code, and any
 * other exception goes through HelperService.parseException. The code then lands either in the
 * response DTO or, for the String-returning methods, in the returned string itself.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.util.HelperService;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.WsEndpoint;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.request.DownloadRequestDTO;
import obvatia.dto.ra.request.MarkRoutesAsExportedRequestDTO;
import obvatia.dto.ra.request.RAGeneralRequestDTO;
import obvatia.dto.ra.request.UploadRequestDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSAES256MobileEncryption;
import obvatia.util.ABSCripto;
import obvatia.util.ExceptionHandler;
import obvatia.util.Holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.ProviderException;
import java.util.LinkedList;

import javax.crypto.AEADBadTagException;

import org.springframework.stereotype.Service;

@Service
public class RaService {

    private WebservicesMgr webservicesMgr;
    private AuthenticationMgr authenticationMgr;
    private ServerSessionMgr serverSessionMgr;

    public MobileDeviceDataDTO downloadAllData(DownloadRequestDTO downloadRequestDTO, String absMobileSession) {
        // Operation name handed to WebservicesMgr together with the app version and the user,
        // plant and device fields of the request.
        String operationName = "downloadAllData";
        UserSession userSession = null;
        MobileDeviceDataDTO importData = null;
        try {
            setCredetials(downloadRequestDTO, absMobileSession);
            // Only this download call tags the login with WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD. The
            // other methods go through the one-argument overload, which uses WsEndpoint.NONE.
            userSession = tryEstablishSession(downloadRequestDTO, WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD);
            importData = webservicesMgr.downloadAllData(downloadRequestDTO.getAppVersion(), operationName, downloadRequestDTO.getMobileUser(),
                    downloadRequestDTO.getPlantCode(), downloadRequestDTO.getMobileDeviceCode());

        } catch (WebServicesException webServEx) {
            // importData is still null here because the exception came before or from
            // downloadAllData, so a fresh DTO carries the error code.
            importData = new MobileDeviceDataDTO();
            importData.setErrorCode(webServEx.getErrorCode());
            // Returning from the catch still runs the finally block, so the session is logged out
            // on this path too.
            return importData;
        } catch (Exception e) {
            importData = returnMobileDTOException(e);
            return importData;
        } finally {
            cleanUpSession(userSession);
        }
        return importData;
    }

    /**
     * Wraps the parseException result in an otherwise empty MobileDeviceDataDTO, the same shape
     * used for the WebServicesException case.
     */
    private MobileDeviceDataDTO returnMobileDTOException(Exception ex) {
        MobileDeviceDataDTO importData;
        importData = new MobileDeviceDataDTO();
        final String errorCode = HelperService.parseException(ex);
        importData.setErrorCode(errorCode);
        return importData;
    }

    public String uploadRouteData(UploadRequestDTO uploadRequestDTO, String absMobileSession) {
        String operationName = "uploadRouteData";
        // Starts as an empty string. On failure the method returns the error code string in its
        // place, so the caller gets either upload data or an error code through the same String.
        String importData = "";
        UserSession session = null;
        try {
            setCredetials(uploadRequestDTO, absMobileSession);
            session = tryEstablishSession(uploadRequestDTO);
            importData = webservicesMgr.uploadRouteData(uploadRequestDTO.getAppVersion(), operationName,
                    uploadRequestDTO.getMobileUser(), uploadRequestDTO.getPlantCode(),uploadRequestDTO.getMobileDeviceCode(),
                    uploadRequestDTO.getTransList()
            );
        } catch (WebServicesException webServEx) {
            return webServEx.getErrorCode();
        } catch (Exception e) {
            return HelperService.parseException(e);
        } finally {
            // Runs on success as well, so every upload logs in and out again.
            cleanUpSession(session);
        }
        return importData;
    }

    public String markRoutesAsExportedToPDA(MarkRoutesAsExportedRequestDTO request, String absMobileSession) {
        String operationName = "markRoutesAsExportedToPDA";
        UserSession session = null;
        String response = "";

        try {
            setCredetials(request, absMobileSession);
            session = tryEstablishSession(request);

            response = webservicesMgr.markRoutesAsExportedToPDA(request.getAppVersion(), operationName,
                    request.getMobileUser(), request.getPlantCode(), request.getMobileDeviceCode(), request.getRoutesList());

            // The Firebase token is sent only when present and non-empty, and only after the
            // routes were marked; its return value is not used. If this second call throws,
            // response becomes the error code even though the marking call already returned.
            if (request.getFirebaseToken() != null && !request.getFirebaseToken().isEmpty())
                webservicesMgr.sendFirebaseTokenFromRA(request.getAppVersion(), "sendFirebaseTokenFromRA", request.getMobileUser(), request.getPlantCode(),
                        request.getMobileDeviceCode(), request.getRoutesList(), request.getFirebaseToken());

        } catch (WebServicesException webServEx) {
            response = webServEx.getErrorCode();
        } catch (Exception e) {
            response = HelperService.parseException(e);
        } finally {
            cleanUpSession(session);
        }

        return response;
    }

    /**
     * Overload for calls that are not tied to a specific endpoint.
     */
    private UserSession tryEstablishSession(RAGeneralRequestDTO raGeneralRequestDTO) throws Exception {
        return tryEstablishSession(raGeneralRequestDTO, WsEndpoint.NONE);
    }

    public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest, String absMobileSession) {
        UserSession session = null;
        DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();

        try {
            // The image request is not an RAGeneralRequestDTO, so its login fields are copied into
            // one. setCredetials then overwrites the user and password copied here with the values
            // from the session header.
            RAGeneralRequestDTO raGeneralRequestDTO = new RAGeneralRequestDTO();
            raGeneralRequestDTO.setAppVersion(deliveryPointImagesSynchronizeRequest.getAppVersion());
            raGeneralRequestDTO.setMobileUser(deliveryPointImagesSynchronizeRequest.getMobileUser());
            raGeneralRequestDTO.setPassword(deliveryPointImagesSynchronizeRequest.getPassword());
            raGeneralRequestDTO.setPlantCode(deliveryPointImagesSynchronizeRequest.getPlantCode());
            raGeneralRequestDTO.setMobileDeviceCode(deliveryPointImagesSynchronizeRequest.getMobileDeviceCode());
            setCredetials(raGeneralRequestDTO, absMobileSession);
            session = tryEstablishSession(raGeneralRequestDTO);
            // The original request, not the copied DTO, goes to the web service.
            response = webservicesMgr.synchronizeDeliveryPointImages(deliveryPointImagesSynchronizeRequest);

        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            cleanUpSession(session);
        }
        return response;
    }

    public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest, String absMobileSession) {
        UserSession session = null;
        LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();

        try {
            // Same copying as in synchronizeDeliveryPointImages; the user and password are again
            // replaced by setCredetials.
            RAGeneralRequestDTO raGeneralRequestDTO = new RAGeneralRequestDTO();
            raGeneralRequestDTO.setAppVersion(loadMatCarryUnitAsExtraUnitRequest.getAppVersion());
            raGeneralRequestDTO.setMobileUser(loadMatCarryUnitAsExtraUnitRequest.getMobileUser());
            raGeneralRequestDTO.setPassword(loadMatCarryUnitAsExtraUnitRequest.getPassword());
            raGeneralRequestDTO.setPlantCode(loadMatCarryUnitAsExtraUnitRequest.getPlantCode());
            raGeneralRequestDTO.setMobileDeviceCode(loadMatCarryUnitAsExtraUnitRequest.getMobileDeviceCode());
            setCredetials(raGeneralRequestDTO, absMobileSession);
            session = tryEstablishSession(raGeneralRequestDTO);
            response = webservicesMgr.loadMatCarryUnitAsExtraUnit(loadMatCarryUnitAsExtraUnitRequest);

        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            cleanUpSession(session);
        }
        return response;
    }

    public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest request, String absMobileSession) {
        String operationName = "synchronizeContactData";
        // Pre-built so the catch blocks can set an error code when the failure happens before
        // synchronizeContactData returns.
        ContactDataSyncResponse response = new ContactDataSyncResponse();
        UserSession session = null;

        try {
            setCredetials(request, absMobileSession);
            session = tryEstablishSession(request);
            response = webservicesMgr.synchronizeContactData(request, operationName, request.getAppVersion());
        } catch (WebServicesException webServEx) {
            response.setErrorCode(webServEx.getErrorCode());
        } catch (Exception e) {
            response.setErrorCode(HelperService.parseException(e));
        } finally {
            cleanUpSession(session);
        }
        return response;
    }

    /**
     * Takes the user and password from the JSON session header, not from the request body, and
     * writes them onto the request. If the header cannot be parsed, getAbsMobileSession returns
     * null and the call on the next line throws. The calling method's catch then turns that
     * exception into its error code.
     */
    private void setCredetials(RAGeneralRequestDTO raGeneralRequestDTO, String absMobileSession) throws Exception {
        AbsMobileSession absMobileSessionHeader = getAbsMobileSession(absMobileSession);
        String mobileUser = absMobileSessionHeader.systemUser();
        String password = absMobileSessionHeader.password();
        try {
            // The user is decrypted first. If the user decrypts but the password throws, the
            // decrypted user is kept together with the password as sent.
            mobileUser = ABSAES256MobileEncryption.decrypt(mobileUser);
            password = ABSAES256MobileEncryption.decrypt(password);
        } catch (AEADBadTagException | ProviderException ex) {
            // values that cannot be decrypted are used as sent
        }
        raGeneralRequestDTO.setMobileUser(mobileUser);
        // The request keeps the output of ABSCripto.encryptPassword, not the plain password, and
        // that value is what tryEstablishSession passes to login.
        raGeneralRequestDTO.setPassword(ABSCripto.encryptPassword(password));
    }

    /**
     * Parses the header JSON into AbsMobileSession with a new Jackson ObjectMapper. Any parse
     * failure is only logged and yields null. Protected, so a subclass can replace how the header
     * is read.
     */
    protected AbsMobileSession getAbsMobileSession(String absMobileSession) {
        AbsMobileSession result = null;
        try {
            result = new ObjectMapper().readValue(absMobileSession, AbsMobileSession.class);
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Could not parse abs mobile session!");
        }
        return result;
    }

    private UserSession tryEstablishSession(RAGeneralRequestDTO raGeneralRequestDTO, WsEndpoint wsEndpoint) throws Exception {
        // Builds device info from the request with the RA app code. The last two constructor
        // arguments are fixed at null and -1L for every call.
        DTOMobileDeviceInfo mobileDeviceInfo = new DTOMobileDeviceInfo(MobileAppCode.RA.getCode(),
                raGeneralRequestDTO.getAppVersion(), raGeneralRequestDTO.getMobileUser(),
                raGeneralRequestDTO.getPassword(), raGeneralRequestDTO.getPlantCode(), raGeneralRequestDTO.getMobileDeviceCode(),
                null, -1L);

        // Set before login, so loginMobileUser receives the endpoint as part of the device info.
        mobileDeviceInfo.setWsEndpoint(wsEndpoint);

        UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);

        if (session != null) {
            Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());
            // Binds the server session to the current thread as the only element of a new list;
            // cleanUpSession removes this slot again.
            ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<>());
            final LinkedList sessionList = (LinkedList) ServerSessionMgr.getCurrentSessionObject().get();
            sessionList.push(new Holder<>(actualSession));
        } else {
            // A failed login becomes error code "1000", which each public method returns or sets
            // on its response.
            throw new WebServicesException("1000");
        }
        return session;
    }

    private void cleanUpSession(UserSession session) {

        // Null when login never succeeded; in that case nothing was bound to the thread and
        // nothing is logged out.
        if (session != null) {
            try {
                authenticationMgr.logout(session.getSessionUUID());
            } catch (Exception ex) {
                HelperService.parseException(ex);
            }
            // Removed after logout whether or not logout threw, so the thread's slot no longer
            // holds this session's list.
            ServerSessionMgr.getCurrentSessionObject().remove();
        }
    }


}
