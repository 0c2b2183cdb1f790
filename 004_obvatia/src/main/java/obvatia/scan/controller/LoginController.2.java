package obvatia.scan.controller;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.UserSession;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.scan.menu.WebPage;
import obvatia.scan.model.ServletInitParams;
import obvatia.x.util.AppClient;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.LDAPLoginWebHelper;
import obvatia.x.util.UtilNavigation;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;
import obvatia.x.util.UtilsSecurity;
import obvatia.x.util.WebClientLogger;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.primefaces.PrimeFaces;

/**
 * Controller class for Login Web Form
 *
 */
@Named
@SessionScoped
public class LoginController implements Serializable {

    private final WebClientLogger logger = new WebClientLogger(getClass());
    private static final long serialVersionUID = 1L;

    private WebClientProxyAppServer proxy;
    private String loginName;
    private String password;
    private String workstationCode;
    private List<DTOBusinessUnit> businessUnitList = new ArrayList<>();
    private List<DTOCode> workstationList = new ArrayList<>();
    private DTOCode selectedWorkstation;
    private DTOBusinessUnit selectedBusinessUnit;
    private long selectedBusinessUnitID;
    private SysUserProfile sysUser;
    private boolean userPassVisible = true;
    private boolean wsbuVisible;
    private boolean addwsVisible;
    private String newWSCode;
    private String newWSDesc;
    private long plantID;
    private long storageWSID;
    private long storageBUID;
    private boolean requestedConfig;
    private String cookieConsent = "";
    private boolean displayCaptcha;
    private boolean invalidCaptcha;
    private boolean reloginWithCaptchaRequired;
    private boolean failedLoginWithCaptcha;
    private int maxRetries;
    private LDAPLoginWebHelper ldapHelper;

    @Inject
    private ConversationBean conversation;

    @PostConstruct
    public void postConstruct() {
        try {
            proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
            proxy.setAppServerStoppedListener(() -> Utils.logOutInvalidateSessionAndDestroyCachedObjects());
            displayGrowlMessages();
            // The retry limit comes from the web.xml init parameter; if it is missing or not a
            // number, parsing throws and the limit falls back to 10.
            maxRetries = Integer.parseInt(FacesContext.getCurrentInstance().getExternalContext().
                    getInitParameter("maxFailedLoginsPerUser"));
        } catch (Exception e) {
            logger.error("", e);
            maxRetries = 10;
        }
        // This runs outside the try block so the LDAP helper is still built when the proxy setup
        // fails.
        initLDAP();
    }

    private void initLDAP() {
        // On repeat calls the existing helper is only re-initialised, which keeps its state.
        if (ldapHelper != null) {
            try {
                ldapHelper.initLDAP();
            } catch (ServerArchipelException e) {
                logger.error(e);
            }
            return;
        }
        try {
            ldapHelper = new LDAPLoginWebHelper(proxy, "WebClientX_General_Res", maxRetries);
        } catch (ServerArchipelException e) {
            logger.error(e);
            // If the helper cannot be built with the proxy, the no-argument helper is used instead
            // so later calls on ldapHelper do not hit a null.
            ldapHelper = new LDAPLoginWebHelper();
        }
    }

    private void displayGrowlMessages() {
        // The relogin notice is shown once and then reset, while the two warnings stay until the
        // flags are cleared by another validation.
        if (isReloginWithCaptchaRequired()) {
            Utils.addInfoMessage("WebClientX_General_Res", "app.loginpage.SolveCaptcha",
                    "loginForm");
            setReloginWithCaptchaRequired(false);
        }
        if (isFailedLoginWithCaptcha()) {
            Utils.addWarningMessage("WebClientX_General_Res",
                    "error.login.invalid", "loginForm");
        }
        if (isInvalidCaptcha()) {
            Utils.addWarningMessage("WebClientX_General_Res",
                    "app.loginpage.InvalidCaptcha", "loginForm");
        }
    }

    private void loadBusinessUnitAndWorkstationComboboxes() throws ServerArchipelException {
        businessUnitList = proxy.getAuthenticationMgr().getAllBusinessUnitsForLogin();
        workstationList = proxy.getAuthenticationMgr().getAllWorkstationsForLogin();
    }

    private boolean loadDataFromLocalStorageAndDatabase() throws ServerArchipelException {
        // -1 matches no entry in either list, so when neither source supplies an id the lookups
        // below return null.
        long currentWorkstationID = -1L;
        long currentBusinessUnitID = -1L;
        Map<String, SystemUserPreference> settingsMap = new HashMap<>();
        // A stored id only counts when it is positive and still present in the lists just loaded
        // from the server, so a stale or deleted id falls back to the database preference instead
        // of preselecting nothing.
        boolean validStoredWS = isStoredWSValid(storageWSID);
        boolean validStoredBU = isStoredBUValid(storageBUID);
        //Load settings from the database only if one of the values is not stored
        //in local storage or invalid
        if (!validStoredWS || !validStoredBU) {
            settingsMap = proxy.getAuthenticationMgr().getSystemUserPreferences(sysUser.getID());
        }

        //Fill currentWorkstationID & currentBusinessUnitID from different sources (local storage & db settings)
        if (validStoredWS) {
            currentWorkstationID = storageWSID;
        } else if (settingsMap.get("CURRENT_WORKSTATION") != null
                && settingsMap.get("CURRENT_WORKSTATION").getValue() != null) {
            // The preference value is parsed as a long, so a non-numeric value throws
            // NumberFormatException, which actionValidateUserPass reports as a fatal error.
            currentWorkstationID = Long.parseLong(settingsMap.get("CURRENT_WORKSTATION").getValue());
        }
        if (validStoredBU) {
            currentBusinessUnitID = storageBUID;
        } else if (settingsMap.get("CURRENT_BU") != null
                && settingsMap.get("CURRENT_BU").getValue() != null) {
            currentBusinessUnitID = Long.parseLong(settingsMap.get("CURRENT_BU").getValue());
        }

        //Select in UI the last known workstation and business unit
        selectedWorkstation = findWorkstation(workstationList, currentWorkstationID);
        selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBusinessUnitID);

        // True only when both the workstation and the business unit were found in the loaded
        // lists; any miss keeps the user on the selection step so nothing is submitted on a guess.
        return selectedWorkstation != null && selectedBusinessUnit != null;
    }

    private boolean isStoredBUValid(long id) {
        return (id > 0 && businessUnitList.stream().anyMatch(p -> p.getID() == id));
    }

    private boolean isStoredWSValid(long id) {
        return (id > 0 && workstationList.stream().anyMatch(p -> p.getID() == id));
    }

    public String actionValidateUserPass() {
        String captchaResponse;
        boolean solvedCaptcha = false;
        captchaResponse = (String) FacesContext.getCurrentInstance().getExternalContext().
                getRequestParameterMap().get("g-recaptcha-response");

        // When a captcha is shown it must be solved before any credential check runs; a missing,
        // empty or rejected response redirects back to the login page and never reaches LDAP or
        // the server.
        if (isDisplayCaptcha()) {
            if (captchaResponse == null || "".equals(captchaResponse)
                    || !UtilsSecurity.isValidCaptchaResponse(captchaResponse,
                            ServletInitParams.getInstance().getCaptchaPrivateKey())) {
                setInvalidCaptcha(true);
                UtilNavigation.navigateToPageRedirect(WebPage.LOGIN);
                return null;
            }
            solvedCaptcha = true;
        }
        // Both flags are cleared before the credential check so that a later failure can set them
        // again from a clean state.
        setDisplayCaptcha(false);
        setInvalidCaptcha(false);

        // User name cannot be null or empty
        if (loginName != null && (!loginName.trim().isEmpty())) {
            try {
                //Valid user & password through LDAP
                if (hasErrorValidateUserPassLDAP(solvedCaptcha)) {
                    return null;
                }
                if (sysUser == null)
                    sysUser = proxy.getAuthenticationMgr().checkUserPassSecured(loginName.trim().toUpperCase(), password.trim(), maxRetries, solvedCaptcha);
                if (sysUser == null)  {
                    Utils.addErrorMessage("WebClientX_General_Res",
                        "error.login.invalid", "loginForm");
                    return null;
                }

                // ABSADM may log in even when marked inactive. sysUser is cleared on each
                // rejection so the next attempt checks credentials again.
                if (!sysUser.getName().equals("ABSADM") && !sysUser.isActive()) {  //bypass check for ABSADM
                    sysUser = null;
                    //authentication failed: Account is not active. Contact your administrator.
                    logger.error(UtilResources.translate("WebClientX_General_Res",
                            "error.login.userNotActive"), new InactiveSysUserException());
                    Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive",
                            "loginForm");
                    return null;
                }
                // Only user groups allowed to use smart barcodes may continue past this point.
                if (!sysUser.getUserGroup().isAllowSmartBarcodes()) {
                    sysUser = null;
                    Utils.addErrorMessage("WebClientX_General_Res",
                            "error.login.access.denied", "loginForm");
                    return null;
                }
                loadBusinessUnitAndWorkstationComboboxes();
                boolean storageOK = loadDataFromLocalStorageAndDatabase();

                userPassVisible = false;
                wsbuVisible = true;
                // When the user asked for configuration, or the stored selection could not be
                // rebuilt, the form moves to the workstation and business unit step; otherwise the
                // login completes without a second submit.
                if (requestedConfig || !storageOK) {
                    //stay on the workstation & business unit step; otherwise proceed directly
                    return null;
                } else {
                    return actionProceed();
                }
            } catch (InvalidSysUserException ex) {
                // These two marker messages switch the form into captcha mode instead of showing a
                // plain invalid-login warning.
                if ("MAXRETRIESREACHED".equals(ex.getOriginalMessage()) || "FAILEDLOGINNEEDSCAPTCHA".equals(ex.getOriginalMessage())) {
                    handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ex.getOriginalMessage());
                    return null;
                }
                logger.info(UtilResources.translate("WebClientX_General_Res",
                    "error.login.invalid"));
                Utils.addWarningMessage("WebClientX_General_Res",
                        "error.login.invalid", "loginForm");
            } catch (SysUserLockedOutException ex) {
                logger.error(UtilResources.translate("WebClientX_General_Res",
                        "error.login.lockedout"), ex);
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.lockedout",
                        "loginForm");
            } catch (Exception ex) {
                logger.error(UtilResources.translate("WebClientX_General_Res",
                        "error.appserver.fatalerror"), ex);
                Utils.addErrorMessage("WebClientX_General_Res", "error.appserver.fatalerror",
                        "loginForm");
            }
        } else {
            Utils.addInfoMessage("WebClientX_General_Res", "error.login.userName.required",
                    "loginForm");
            ldapHelper.handleEmptyLoginName();
        }
        return null; // stay on the same page
    }

    private boolean hasErrorValidateUserPassLDAP(boolean solvedCaptcha) throws ServerArchipelException {
        // The mode is read before the LDAP check so updateUserDetailsByLDAP can tell whether it
        // changed during the call.
        boolean previousABSLogin = ldapHelper.isABSLogin();
        if (ldapHelper.hasValidUserPassLDAP(solvedCaptcha, loginName, password)) {
            updateUserDetailsByLDAP(previousABSLogin);
            return false;
        }
        // A captcha marker raised inside the helper is handled once and then cleared so it does
        // not fire again on the next request.
        if (ldapHelper.getExceptionCaptcha() != null) {
            handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ldapHelper.getExceptionCaptcha());
            ldapHelper.setExceptionCaptcha(null);
        }
        // The details are copied even on failure, so fields cleared by the helper are also cleared
        // here.
        updateUserDetailsByLDAP(previousABSLogin);
        return true;
    }

    private void handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(final String exceptionMessage) {
        setDisplayCaptcha(true);
        setInvalidCaptcha(false);
        // Exactly one of the two message flags is set, matching the marker; displayGrowlMessages
        // reads them after the redirect recreates the page.
        setReloginWithCaptchaRequired("MAXRETRIESREACHED".equals(exceptionMessage));
        setFailedLoginWithCaptcha("FAILEDLOGINNEEDSCAPTCHA".equals(exceptionMessage));
        UtilNavigation.navigateToPageRedirect(WebPage.LOGIN);
    }

    public String actionProceed() {
        try {
            if (selectedBusinessUnit == null) {
                Utils.addInfoMessage("WebClientX_General_Res",
                        "error.login.businessunit.required", "loginForm");
                return null;
            }

            if (selectedWorkstation == null) {
                Utils.addInfoMessage("WebClientX_General_Res",
                        "error.login.workstation.required", "loginForm");
                return null;
            }

            // An id below 1 with the add panel open means a new workstation must be created first;
            // the code and description are checked only against the empty string, so blanks pass.
            if (selectedWorkstation.getID() < 1L && addwsVisible) {
                if ("".equals(newWSCode)) {
                    Utils.addInfoMessage("WebClientX_General_Res",
                            "error.login.wscode.required", "loginForm");
                    return null;
                }
                if ("".equals(newWSDesc)) {
                    Utils.addInfoMessage("WebClientX_General_Res",
                            "error.login.wsdesc.required", "loginForm");
                    return null;
                }
                try {
                    //Save new workstation & modify the selectedWorkstation
                    selectedWorkstation = new DTOCode(createNewWorkstation(), newWSCode, newWSDesc);
                } catch (UniqueConstrainedException ex) {
                    Utils.addInfoMessage("WebClientX_General_Res",
                            "error.login.workstation.exists", "loginForm");
                    return null;
                }
                this.workstationCode = newWSCode;
                // The new entry is added so loginAndCacheObjects can find its code and description
                // by id.
                workstationList.add(selectedWorkstation);
            }

            //Check if the selected business unit is allowed for the current user's user group
            if (!proxy.getAuthenticationMgr().existsBusinessUnitForUserGroup(selectedBusinessUnit.getID(),
                    sysUser.getUserGroup().getID())) {
                Utils.addErrorMessage("WebClientX_General_Res",
                        "error.login.businessUnit.denied", "loginForm");
                return null;
            }
            setSelectedBusinessUnitID(selectedBusinessUnit.getID());

            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpServletRequest request = (HttpServletRequest) context.getRequest();
            HttpSession session = request.getSession();

            // The ids are written to the browser only with explicit consent; cookieConsent must be
            // exactly the string "true".
            if (weHaveCookieConsent()) {
                saveDataToLocalStorage(selectedWorkstation.getID(), selectedBusinessUnit.getID());
            }

            loginAndCacheObjects(session, loginName.trim().toUpperCase(), password.trim());
            changeBusinessUnit(selectedBusinessUnit.getID());

        } catch (InactiveSysUserException ex) {
            //authentication failed: Account is not active. Contact your administrator.
            logger.error(UtilResources.translate("WebClientX_General_Res",
                    "error.login.userNotActive"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive",
                    "loginForm");
            return null;
        } catch (SysUserLockedOutException ex) {
            //authentication failed. Account is locked out. Contact your administrator.
            logger.error(UtilResources.translate("WebClientX_General_Res",
                    "error.login.lockedout"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.lockedout",
                    "loginForm");
            return null;
        } catch (Exception ex) {
            if (ex.getMessage() != null
                    && ex.getMessage().contains("ABSADM user is already connected! You are not allowed to login.")) {
                //login failed
                logger.error(UtilResources.translate("WebClientX_General_Res",
                        "error.appserver.loginfailed"), ex);
                Utils.addErrorMessage("WebClientX_General_Res",
                        "error.appserver.loginfailed", "loginForm");
            } else {
                logger.error(UtilResources.translate("WebClientX_General_Res",
                        "error.appserver.fatalerror"), ex);
                Utils.addErrorMessage("WebClientX_General_Res",
                        "error.appserver.fatalerror", "loginForm");
            }
            return null;
        }

        return WebPage.REPLACE_SMARTBARCODE.getNameRedirect();
    }

    private void updateUserDetailsByLDAP(boolean previousABSLogin) {
        // Stays with the values typed into the form only when the mode was non-LDAP both before
        // and after the check; otherwise the helper's name, password and user replace them.
        if (previousABSLogin && ldapHelper.isABSLogin()) {
            return;
        }
        this.loginName = ldapHelper.getLoginName();
        this.password = ldapHelper.getPassword();
        this.sysUser = ldapHelper.getSysUser();
    }

    public String actionBack() {
        // In LDAP mode, going back restores the domain login name the helper kept, not the
        // resolved account name.
        loginName = ldapHelper.isABSLogin() ? loginName : ldapHelper.getDomainLoginName();
        userPassVisible = true;
        wsbuVisible = false;
        addwsVisible = false;
        this.sysUser = null;
        return null;
    }

    private void saveDataToLocalStorage(long wsID, long buID) {
        // The ids are concatenated into the script as plain numbers, so stored values are read
        // back as numeric strings.
        PrimeFaces.current().executeScript("localStorage.setItem(\"ReplaceSmartBarcodeWorkstationID\"," + wsID + ");");
        PrimeFaces.current().executeScript("localStorage.setItem(\"ReplaceSmartBarcodeBusinessUnitID\"," + buID + ");");
    }

    public boolean weHaveCookieConsent() {
        return "true".equals(cookieConsent);
    }

    private long createNewWorkstation() throws ServerArchipelException {
        // create workstation for the selected business unit and its plant
        Workstation ws = new Workstation();
        ws.setCode(newWSCode);
        ws.setDescription(newWSDesc);
        ws.setBusinessUnit(new BusinessUnit(selectedBusinessUnit.getID()));
        // The plant is worked out from the chosen business unit only when actionChangeBU has not
        // already set it; if the unit is not in the list, plantID stays as it was.
        if (plantID < 1) {
            calculatePlantID();
        }
        ws.setPlant(new Plant(plantID));
        return proxy.getAuthenticationMgr().addWorkstationForLogin(ws);
    }

    private void calculatePlantID() {
        Optional<DTOBusinessUnit> firstBusinessUnit =
                businessUnitList.stream().filter(p -> p.getID() == selectedBusinessUnit.getID()).findFirst();
        if (firstBusinessUnit.isPresent()) {
            plantID = firstBusinessUnit.get().getPlantId();
        }
    }

    public String logoffAction() {
        //Remove view scoped bean values
        conversation.endConversation();
        //Log out, invalidate the session and destroy cached objects
        Utils.logOutInvalidateSessionAndDestroyCachedObjects();
        Utils.addInfoMessage("WebClientX_General_Res",
                "error.login.loggoff", "loginForm");
        // Keeping flash messages lets the logoff notice survive the redirect to the login page.
        FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
        return WebPage.LOGIN.getNameRedirect();
    }

    private void loginAndCacheObjects(HttpSession session, String userName, String password) throws Exception {
        String workstationDesc = "";
        // -100 marks the "add new workstation" entry, which has no row in workstationList to copy
        // a code and description from. In that case workstationCode keeps whatever was set
        // earlier, such as the code of a workstation just created in actionProceed, and the
        // description stays empty.
        if (selectedWorkstation.getID() != -100L) {
            Optional<DTOCode> firstDTOCode =
                    workstationList.stream().filter(p -> p.getID() == selectedWorkstation.getID()).findFirst();
            DTOCode ws = null;
            if (firstDTOCode.isPresent()) {
                ws = firstDTOCode.get();
            }
            if (ws != null) {
                workstationCode = ws.getCode();
                workstationDesc = ws.getDescription();
            }
        }

        // Login must happen before the print configuration call and before the session attributes
        // are filled, because getUserSession() and the printing manager are read from the same
        // proxy right after it.
        proxy.loginABSWeb(userName, password, workstationCode, Utils.getUniqueClientAndIncrementAfter());
        DTOListFormPrintConfiguration list =
                proxy.getPrintingApiMgr().getListFormPrintConfigurationForWS(selectedWorkstation.getID());
        //Put the proxy into HttpSession
        session.setAttribute("KEY_PROXYAPPSERVER", proxy);
        session.setAttribute("systemuser", userName);
        session.setAttribute("currentLanguage", proxy.getUserSession().getCurrentLanguage());
        session.setAttribute("buChanged", false);
        session.setAttribute("workspotChanged", false);
        session.setAttribute("workstation", workstationCode);
        session.setAttribute("workstation_desc", workstationDesc);
        // The workstation id goes into the session as a boxed Long, so readers must cast it to
        // Long; -100 is stored as is when that entry was chosen without a new workstation being
        // saved.
        session.setAttribute("workstation_id", selectedWorkstation.getID());
        session.setAttribute("listFormPrintConfig", list);
    }

    public void actionChangeWorkstation() {
        try {
            if ((selectedWorkstation != null) && (selectedWorkstation.getID() == -100L)) {
                addwsVisible = true;
                // The server suggests the next free code for the new workstation; the description
                // starts empty so the user must fill it in.
                newWSCode = proxy.getApplicationAccessMgr().getCandidateWorkstationIdentifier();
                newWSDesc = "";
            } else {
                addwsVisible = false;
            }
        } catch (Exception e) {
            logger.error("Cannot get next workstation code", e);
        }
    }

    public void actionChangeBU() {
        if (selectedBusinessUnit != null && selectedBusinessUnit.getID() > 0) {
            setSelectedBusinessUnitID(selectedBusinessUnit.getID());
            calculatePlantID();
        }
    }

    //Change currentBusinessUnit in session & proxy
    //and refresh the value of selectedBusinessUnitID
    public String changeBusinessUnit(long buID) {
        try {
            // The business unit and its plant are loaded separately and joined, then the same
            // object is set on the user session, the HTTP session and the proxy so all three
            // agree.
            BusinessUnit currentBU = (BusinessUnit) Utils.getProxy().getHelperMgr().genericLoad(buID,
                    BusinessUnit.class);
            Plant currentPlant = (Plant) Utils.getProxy().getHelperMgr().genericLoad(currentBU.getPlant().getID(),
                    Plant.class);

            currentBU.setPlant(currentPlant);
            UserSession userSession = Utils.getProxy().getUserSession();
            userSession.setBusinessUnit(currentBU);
            Utils.setHttpSessionAttr("currentBusinessUnit", currentBU);
            Utils.getProxy().setCurrentBusinessUnit(currentBU);
            selectedBusinessUnitID = currentBU.getID();
            // The list entry is found again by id so the combobox keeps pointing at an object that
            // is in businessUnitList.
            selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBU.getID());
        } catch (Exception ex) {
            logger.error(ex);
            Utils.addGeneralErrorMessage("WebClientX_General_Res",
                    "error.appserver.fatalerror");
        }
        return null;
    }

    private DTOCode findWorkstation(List<DTOCode> list, long id) {
        Optional<DTOCode> firstDTOCode = list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOCode.isPresent()) {
            return firstDTOCode.get();
        }
        return null;
    }

    private DTOBusinessUnit findBusinessUnit(List<DTOBusinessUnit> list, long id) {
        Optional<DTOBusinessUnit> firstDTOBusinessUnit =
                list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOBusinessUnit.isPresent()) {
            return firstDTOBusinessUnit.get();
        }
        return null;
    }

    public List<DTOBusinessUnit> getBusinessUnitList() {
        return businessUnitList;
    }

    public void setBusinessUnitList(List<DTOBusinessUnit> businessUnitList) {
        this.businessUnitList = businessUnitList;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public List<DTOCode> getWorkstationList() {
        return workstationList;
    }

    public void setWorkstationList(ArrayList<DTOCode> wsList) {
        this.workstationList = wsList;
    }

    public boolean isUserPassVisible() {
        return userPassVisible;
    }

    public void setUserPassVisible(boolean userPassVisible) {
        this.userPassVisible = userPassVisible;
    }

    public boolean isWsbuVisible() {
        return wsbuVisible;
    }

    public void setWsbuVisible(boolean wsbuVisible) {
        this.wsbuVisible = wsbuVisible;
    }

    public boolean isAddwsVisible() {
        return addwsVisible;
    }

    public void setAddwsVisible(boolean addwsVisible) {
        this.addwsVisible = addwsVisible;
    }

    public String getNewWSCode() {
        return newWSCode;
    }

    public void setNewWSCode(String newWSCode) {
        // Input is cut to 12 characters for the code and 30 for the description; for example, a
        // 15-character code keeps its first 12. A null argument throws here.
        if (newWSCode.length() > 12) {
            newWSCode = newWSCode.substring(0, 12);
        }
        this.newWSCode = newWSCode;
    }

    public String getNewWSDesc() {
        return newWSDesc;
    }

    public void setNewWSDesc(String newWSDesc) {
        if (newWSDesc.length() > 30) {
            newWSDesc = newWSDesc.substring(0, 30);
        }
        this.newWSDesc = newWSDesc;
    }

    public long getStorageWSID() {
        return storageWSID;
    }

    public void setStorageWSID(long storageWSID) {
        this.storageWSID = storageWSID;
    }

    public long getStorageBUID() {
        return storageBUID;
    }

    public void setStorageBUID(long storageBUID) {
        this.storageBUID = storageBUID;
    }

    public boolean isRequestedConfig() {
        return requestedConfig;
    }

    public void setRequestedConfig(boolean requestedConfig) {
        this.requestedConfig = requestedConfig;
    }

    public DTOCode getSelectedWorkstation() {
        return selectedWorkstation;
    }

    public void setSelectedWorkstation(DTOCode selectedWorkstation) {
        this.selectedWorkstation = selectedWorkstation;
    }

    public DTOBusinessUnit getSelectedBusinessUnit() {
        return selectedBusinessUnit;
    }

    public void setSelectedBusinessUnit(DTOBusinessUnit selectedBusinessUnit) {
        this.selectedBusinessUnit = selectedBusinessUnit;
    }

    public long getSelectedBusinessUnitID() {
        return selectedBusinessUnitID;
    }

    public void setSelectedBusinessUnitID(long selectedBusinessUnitID) {
        this.selectedBusinessUnitID = selectedBusinessUnitID;
    }

    public String getCookieConsent() {
        return cookieConsent;
    }

    public void setCookieConsent(String cookieConsent) {
        this.cookieConsent = cookieConsent;
    }

    public boolean isDisplayCaptcha() {
        return displayCaptcha;
    }

    public void setDisplayCaptcha(boolean displayCaptcha) {
        this.displayCaptcha = displayCaptcha;
    }

    public boolean isInvalidCaptcha() {
        return invalidCaptcha;
    }

    public void setInvalidCaptcha(boolean invalidCaptcha) {
        this.invalidCaptcha = invalidCaptcha;
    }

    public boolean isReloginWithCaptchaRequired() {
        return reloginWithCaptchaRequired;
    }

    public void setReloginWithCaptchaRequired(boolean reloginWithCaptchaRequired) {
        this.reloginWithCaptchaRequired = reloginWithCaptchaRequired;
    }

    public boolean isFailedLoginWithCaptcha() {
        return failedLoginWithCaptcha;
    }

    public void setFailedLoginWithCaptcha(boolean failedLoginWithCaptcha) {
        this.failedLoginWithCaptcha = failedLoginWithCaptcha;
    }

    public String getTitleBasedOnLoginMode() {
        return ldapHelper.getTitleBasedOnLoginMode();
    }

}
