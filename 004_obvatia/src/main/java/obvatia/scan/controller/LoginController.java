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

@Named
@SessionScoped
public class LoginController implements Serializable {

    private final WebClientLogger logger = new WebClientLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * AppServer Proxy object.
     */
    private WebClientProxyAppServer proxy;

    /**
     * user name from login form.
     */
    private String loginName;

    /**
     * password from login form.
     */
    private String password;

    /**
     * workstation code from login form
     */
    private String workstationCode;

    /**
     * Business Unit List.
     */
    private List<DTOBusinessUnit> businessUnitList = new ArrayList();

    /**
     * Workstation List.
     */
    private List<DTOCode> workstationList = new ArrayList();

    /**
     * workstation selected in the response view.
     */
    private DTOCode selectedWorkstation;

    /**
     * business unit selected in the response view.
     */
    private DTOBusinessUnit selectedBusinessUnit;

    /**
     * selected business unit ID.
     */
    private long selectedBusinessUnitID;

    /**
     * Corresponding system user from login form.
     */
    private SysUserProfile sysUser;

    /**
     * true if the fields (user,pass) are visible for login on the session.
     */
    private boolean userPassVisible = true;

    /**
     * true if the fields (wsbu) are visible for login on the session.
     */
    private boolean wsbuVisible;

    /**
     * true if you want to add new workstation.
     */
    private boolean addwsVisible;
    /**
     * new workstation code.
     */
    private String newWSCode;

    /**
     * new workstation description.
     */
    private String newWSDesc;

    /**
     * plant id for new workstation that will be stored.
     */
    private long plantID;

    /**
     * workstation id from local storage.
     */
    private long storageWSID;

    /**
     * business unit id from local storage.
     */
    private long storageBUID;

    /**
     * Indicates whether the workstation and business unit selection is requested even when stored values are valid
     */
    private boolean requestedConfig;

    /**
     * Cookie consent value; "true" when the user accepted
     */
    private String cookieConsent = "";

    /**
     * Indicates whether the Captcha has to be displayed and solved on the next submit
     */
    private boolean displayCaptcha;

    /**
     * Indicates whether we have entered a wrong code
     */
    private boolean invalidCaptcha;

    /**
     * When the max retries reached or failed login, we need to set a flag to redirect to display login screen and a
     * growl message if necessary
     */
    private boolean reloginWithCaptchaRequired;

    /**
     * When the max retries reached or failed login, we need to set a flag to redirect to display login screen and a
     * growl message if necessary
     */
    private boolean failedLoginWithCaptcha;

    /**
     * max retries set through the init parameter maxFailedLoginsPerUser
     */
    private int maxRetries;

    /**
     * helper for LDAP Login
     */
    private LDAPLoginWebHelper ldapHelper;

    @Inject
    private ConversationBean conversation;

    @PostConstruct
    public void postConstruct() {
        try {
            // An application-server stop ends the whole web session.
            proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
            proxy.setAppServerStoppedListener(() -> {
                Utils.logOutInvalidateSessionAndDestroyCachedObjects();
            });
            displayGrowlMessages();
            Object maxRetriesParam = FacesContext.getCurrentInstance().getExternalContext()
                    .getInitParameter("maxFailedLoginsPerUser");
            // A missing or non-numeric init parameter falls back to 10 retries. That exception is
            // logged together with any growl-message failure in the same catch block.
            maxRetries = Integer.parseInt(maxRetriesParam.toString());
        } catch (Exception exception) {
            logger.error("", exception);
            maxRetries = 10;
        }
        // This runs after maxRetries is set, because the helper is built with that limit. If
        // building it fails, a helper without arguments is used instead.
        initLDAP();
    }

    private void initLDAP() {
        // An existing helper is only re-initialised and never replaced, so its state is kept.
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
            ldapHelper = new LDAPLoginWebHelper();
        }
    }

    /**
     * Displays growl messages if necessary
     */
    private void displayGrowlMessages() {
        // The relogin notice is shown once and then cleared. The other two flags stay set until
        // the next validation or captcha handling changes them.
        if (isReloginWithCaptchaRequired()) {
            Utils.addInfoMessage("WebClientX_General_Res", "app.loginpage.SolveCaptcha", "loginForm");
            setReloginWithCaptchaRequired(false);
        }
        if (isFailedLoginWithCaptcha()) {
            Utils.addWarningMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
        }
        if (isInvalidCaptcha()) {
            Utils.addWarningMessage("WebClientX_General_Res", "app.loginpage.InvalidCaptcha", "loginForm");
        }
    }

    /**
     * Loads workstation and business unit comboboxes
     *
     * @throws ServerArchipelException
     */
    private void loadBusinessUnitAndWorkstationComboboxes() throws ServerArchipelException {
        /**
         * BUSINESS UNIT LIST
         */
        businessUnitList = proxy.getAuthenticationMgr().getAllBusinessUnitsForLogin();
        /**
         * WORKSTATION LIST
         */
        workstationList = proxy.getAuthenticationMgr().getAllWorkstationsForLogin();
    }

    /**
     * Loads data from local storage and database Returns true if data is not null.
     *
     * @return
     * @throws ServerArchipelException
     */
    private boolean loadDataFromLocalStorageAndDatabase() throws ServerArchipelException {
        // -1 means "no preference"; no list entry is expected to have that id, so the find further
        // down returns null. A value taken from local storage counts only if it is positive and
        // present in the freshly loaded list. Otherwise the user's saved preference is used, and
        // the server is queried only when at least one stored value fails.
        long currentWorkstationID = -1;
        long currentBusinessUnitID = -1;
        Map<String, SystemUserPreference> settingsMap = new HashMap();
        boolean validStoredWS = isStoredWSValid(storageWSID);
        boolean validStoredBU = isStoredBUValid(storageBUID);
        /**
         * AUTO PRESELECTION DATA
         */
        if (!validStoredWS || !validStoredBU) {
            settingsMap = proxy.getAuthenticationMgr().getSystemUserPreferences(sysUser.getID());
        }
        if (validStoredWS) {
            currentWorkstationID = storageWSID;
        } else {
            if (settingsMap.get("CURRENT_WORKSTATION") != null
                    && settingsMap.get("CURRENT_WORKSTATION").getValue() != null) {
                // Long.parseLong throws on a value that is not numeric; the exception reaches the
                // generic catch in actionValidateUserPass and is shown as a fatal error.
                currentWorkstationID = Long.parseLong(settingsMap.get("CURRENT_WORKSTATION").getValue());
            }
        }
        if (validStoredBU) {
            currentBusinessUnitID = storageBUID;
        } else {
            if (settingsMap.get("CURRENT_BU") != null && settingsMap.get("CURRENT_BU").getValue() != null) {
                currentBusinessUnitID = Long.parseLong(settingsMap.get("CURRENT_BU").getValue());
            }
        }
        /**
         * SELECT WORKSTATION FROM LIST
         */
        selectedWorkstation = findWorkstation(workstationList, currentWorkstationID);
        /**
         * SELECT BUSINESS UNIT FROM LIST
         */

        selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBusinessUnitID);
        // Both selections must resolve for the login to go on without the user choosing; one null
        // is enough to stop at step 2.
        return selectedWorkstation != null && selectedBusinessUnit != null;
    }

    /**
     * Gets a boolean with the information if busines unit from storage is a valid id.
     *
     * @param id
     * @return
     */
    private boolean isStoredBUValid(long id) {
        // Ids of zero or below, including the default 0 when nothing came from storage, are never
        // taken as valid.
        return id > 0 && businessUnitList.stream().anyMatch(p -> p.getID() == id);
    }

    /**
     * Gets a boolean with the information if workstation from storage is a valid id.
     *
     * @param id
     * @return
     */
    private boolean isStoredWSValid(long id) {
        return id > 0 && workstationList.stream().anyMatch(p -> p.getID() == id);
    }

    /**
     * validates user and if proceeded then the business unit in the abs session is restored.
     *
     * @return
     */
    public String actionValidateUserPass() {
        boolean solvedCaptcha = false;
        // The response is read straight from the request parameters, because the captcha widget
        // posts it outside the bound form fields.
        String captchaResponse = FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap().get("g-recaptcha-response");
        // Once a captcha has been required, a missing or rejected answer sends the user back to
        // the login page with the invalid flag set, and no credentials are checked. The flags are
        // cleared only after the captcha passes or when none was required.
        if (isDisplayCaptcha()) {
            if (captchaResponse == null || "".equals(captchaResponse) || !UtilsSecurity.isValidCaptchaResponse(
                    captchaResponse, ServletInitParams.getInstance().getCaptchaPrivateKey())) {
                setInvalidCaptcha(true);
                UtilNavigation.navigateToPageRedirect(WebPage.LOGIN);
                return null;
            }
            solvedCaptcha = true;
        }
        setDisplayCaptcha(false);
        setInvalidCaptcha(false);
        // An empty name is rejected before any server or directory call; blanks alone count as
        // empty.
        if (loginName == null || loginName.trim().isEmpty()) {
            Utils.addInfoMessage("WebClientX_General_Res", "error.login.userName.required", "loginForm");
            ldapHelper.handleEmptyLoginName();
            return null;
        }
        try {
            // The directory check may replace loginName, password and sysUser. When it already
            // produced a sysUser, the check against the application server below is skipped.
            if (hasErrorValidateUserPassLDAP(solvedCaptcha)) {
                return null;
            }
            if (sysUser == null) {
                // The name is trimmed and upper-cased, and the password trimmed, the same way as
                // in actionProceed, so both logins send identical credentials.
                sysUser = proxy.getAuthenticationMgr()
                        .checkUserPassSecured(loginName.trim().toUpperCase(), password.trim(), maxRetries,
                                solvedCaptcha);
            }
            if (sysUser == null) {
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
                return null;
            }
            // The user named ABSADM may log in even when inactive. Every rejection clears sysUser,
            // so the next submit validates again instead of reusing the rejected user.
            if (!sysUser.getName().equals("ABSADM") && !sysUser.isActive()) {
                sysUser = null;
                logger.error(
                        UtilResources.translate("WebClientX_General_Res", "error.login.userNotActive"),
                        new InactiveSysUserException());
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive", "loginForm");
                return null;
            }
            // Only user groups with route-returns access may continue into this application.
            if (!sysUser.getUserGroup().isAllowRouteReturns()) {
                sysUser = null;
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.access.denied", "loginForm");
                return null;
            }
            loadBusinessUnitAndWorkstationComboboxes();
            boolean storageOK = loadDataFromLocalStorageAndDatabase();
            /**
             * Step 1 is Off , Step 2 is On
             */
            userPassVisible = false;
            wsbuVisible = true;

            // Step 2 opens with the user name and password fields hidden. It proceeds on its own
            // only when both stored selections resolved and the user did not ask to choose again;
            // otherwise the user picks in the view and actionProceed is called from there.
            if (requestedConfig || !storageOK) {
                return null;
            } else {
                return actionProceed();
            }
        } catch (InvalidSysUserException ex) {
            // These two server messages switch on the captcha and redirect to the login page; any
            // other invalid-user reason only shows a warning.
            if ("MAXRETRIESREACHED".equals(ex.getOriginalMessage())
                    || "FAILEDLOGINNEEDSCAPTCHA".equals(ex.getOriginalMessage())) {
                handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ex.getOriginalMessage());
            } else {
                logger.info(UtilResources.translate("WebClientX_General_Res", "error.login.invalid"));
                Utils.addWarningMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
            }
            return null;
        } catch (Exception ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.appserver.fatalerror"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.appserver.fatalerror", "loginForm");
            return null;
        }
    }

    /**
     * Checks and populates the necessary fields for a valid login data based on LDAP. Handles errors accordingly AD =
     * Active Directory
     *
     * @param solvedCaptcha
     * @return
     * @throws ServerArchipelException
     */
    private boolean hasErrorValidateUserPassLDAP(boolean solvedCaptcha) throws ServerArchipelException {
        // The login mode is read before validation, because the directory check may change it.
        // updateUserDetailsByLDAP uses both values to decide whether to copy the directory's
        // details.
        boolean previousABSLogin = ldapHelper.isABSLogin();
        if (ldapHelper.hasValidUserPassLDAP(solvedCaptcha, loginName, password)) {
            updateUserDetailsByLDAP(previousABSLogin);
            return false;
        }
        // The captcha exception is cleared once handled, so it is not handled a second time on a
        // later submit.
        if (ldapHelper.getExceptionCaptcha() != null) {
            handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ldapHelper.getExceptionCaptcha());
            ldapHelper.setExceptionCaptcha(null);
        }
        // The details are copied even when validation fails, so that actionBack can show the
        // domain login name.
        updateUserDetailsByLDAP(previousABSLogin);
        return true;
    }

    /**
     * Handles Max Retries Reached Or Failed Login Needs Captcha
     *
     * @param exceptionMessage
     */
    private void handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(String exceptionMessage) {
        this.setDisplayCaptcha(true);
        this.setInvalidCaptcha(false);
        // Exactly one of the two flags is true for the two known messages. displayGrowlMessages
        // reads them when the bean is next constructed and clears only the relogin flag.
        this.setReloginWithCaptchaRequired("MAXRETRIESREACHED".equals(exceptionMessage));
        this.setFailedLoginWithCaptcha("FAILEDLOGINNEEDSCAPTCHA".equals(exceptionMessage));
        UtilNavigation.navigateToPageRedirect(WebPage.LOGIN);
    }

    /**
     * proceed to abs web.
     *
     * @return
     */
    public String actionProceed() {
        boolean accessTrue = true;
        try {
            if (selectedBusinessUnit == null) {
                Utils.addInfoMessage("WebClientX_General_Res", "error.login.businessunit.required", "loginForm");
                return null;
            }
            if (selectedWorkstation == null) {
                Utils.addInfoMessage("WebClientX_General_Res", "error.login.workstation.required", "loginForm");
                return null;
            }
            // A workstation is created only when the "new" entry (an id below 1) is chosen and its
            // input fields are visible. A null code or description passes these checks, because
            // only the empty string is caught.
            if (selectedWorkstation.getID() < 1 && addwsVisible) {
                if ("".equals(newWSCode)) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.wscode.required", "loginForm");
                    return null;
                }
                if ("".equals(newWSDesc)) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.wsdesc.required", "loginForm");
                    return null;
                }
                /**
                 * CREATE THE WORKSTATION
                 */
                try {
                    // A duplicate code leaves the selection unchanged and shows a message, so the
                    // user can enter another code.
                    selectedWorkstation = new DTOCode(createNewWorkstation(), newWSCode, newWSDesc);
                } catch (UniqueConstrainedException ex) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.workstation.exists", "loginForm");
                    return null;
                }

                workstationCode = newWSCode;
                // The new workstation is added to the list so that loginAndCacheObjects can find
                // its code and description.
                workstationList.add(selectedWorkstation);
            }
            /**
             * CHECK ACCESS
             */
            accessTrue = proxy.getAuthenticationMgr()
                    .existsBusinessUnitForUserGroup(selectedBusinessUnit.getID(), sysUser.getUserGroup().getID());
            if (!accessTrue) {
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.businessUnit.denied", "loginForm");
                return null;
            }
            setSelectedBusinessUnitID(selectedBusinessUnit.getID());
            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpServletRequest request = (HttpServletRequest) context.getRequest();
            HttpSession session = request.getSession();
            // Store the Workstation id and Business Unit id selected by the user to
            // the local storage, given that he accepted Cookie consent
            if (weHaveCookieConsent()) {
                saveDataToLocalStorage(selectedWorkstation.getID(), selectedBusinessUnit.getID());
            }
            /**
             * LOGIN PROXY
             */
            loginAndCacheObjects(session, loginName.trim().toUpperCase(), password.trim());
            // This must run after loginAndCacheObjects, because changeBusinessUnit reaches the
            // proxy through Utils.getProxy(), which is only usable once the proxy is stored in the
            // session.
            changeBusinessUnit(selectedBusinessUnit.getID());
        } catch (InactiveSysUserException ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.login.userNotActive"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive", "loginForm");
            return null;
        } catch (SysUserLockedOutException ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.login.lockedout"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.lockedout", "loginForm");
            return null;
        } catch (Exception ex) {
            // The ABSADM message is matched by its text, so the server's wording must stay the
            // same for this branch to apply.
            if (ex.getMessage() != null
                    && ex.getMessage().contains("ABSADM user is already connected! You are not allowed to login.")) {
                logger.error(UtilResources.translate("WebClientX_General_Res", "error.appserver.loginfailed"), ex);
                Utils.addErrorMessage("WebClientX_General_Res", "error.appserver.loginfailed", "loginForm");
            } else {
                logger.error(UtilResources.translate("WebClientX_General_Res", "error.appserver.fatalerror"), ex);
                Utils.addErrorMessage("WebClientX_General_Res", "error.appserver.fatalerror", "loginForm");
            }
            return null;
        }

        return WebPage.ROUTE_RETURNS.getNameRedirect();
    }

    /**
     * update user details for Active Directory
     *
     * @param previousABSLogin
     */
    private void updateUserDetailsByLDAP(boolean previousABSLogin) {
        // The directory's details are kept out only while the login mode was the application's own
        // login both before and after the check.
        if (previousABSLogin && ldapHelper.isABSLogin()) {
            return;
        }
        loginName = ldapHelper.getLoginName();
        password = ldapHelper.getPassword();
        sysUser = ldapHelper.getSysUser();
    }

    /**
     * returns to first step of login.
     *
     * @return
     */
    public String actionBack() {
        // In directory mode the form shows the domain name again instead of the resolved user
        // name. sysUser is cleared so that the next submit validates again.
        loginName = ldapHelper.isABSLogin() ? loginName : ldapHelper.getDomainLoginName();
        userPassVisible = true;
        wsbuVisible = false;
        addwsVisible = false;
        sysUser = null;
        return null;
    }

    private void saveDataToLocalStorage(long wsID, long buID) {
        // The ids are longs joined straight into the script, so the stored values are numeric. For
        // example, 5 and 12 give setItem("RouteReturnsWorkstationID",5) and
        // setItem("RouteReturnsBusinessUnitID",12).
        PrimeFaces.current().executeScript("localStorage.setItem(\"RouteReturnsWorkstationID\"," + wsID + ");");
        PrimeFaces.current().executeScript("localStorage.setItem(\"RouteReturnsBusinessUnitID\"," + buID + ");");
    }

    /**
     * Returns true if we have consent to use the local storage
     *
     * @return
     */
    public boolean weHaveCookieConsent() {
        return "true".equals(cookieConsent);
    }

    /**
     * creates workstation using login data.
     *
     * @return
     * @throws ServerArchipelException
     */
    private long createNewWorkstation() throws ServerArchipelException {
        Workstation ws = new Workstation();
        ws.setCode(this.newWSCode);
        ws.setDescription(this.newWSDesc);
        ws.setBusinessUnit(new BusinessUnit(selectedBusinessUnit.getID()));
        // The plant id is computed only if it is not already set by actionChangeBU. If the unit is
        // not in the list, it stays 0.
        if (plantID < 1) {
            calculatePlantID();
        }
        ws.setPlant(new Plant(plantID));
        return proxy.getAuthenticationMgr().addWorkstationForLogin(ws);
    }

    /**
     * gets the plant id from the selected business unit from the business units list.
     */
    private void calculatePlantID() {

        Optional<DTOBusinessUnit> firstBusinessUnit =
                businessUnitList.stream().filter(p -> p.getID() == selectedBusinessUnit.getID()).findFirst();
        if (firstBusinessUnit.isPresent()) {
            plantID = firstBusinessUnit.get().getPlantId();
        }
    }

    /**
     * logout action.
     *
     * @return
     */
    public String logoffAction() {
        // The conversation is ended before the session is invalidated. The flash keeps the logoff
        // message across the redirect.
        conversation.endConversation();
        Utils.logOutInvalidateSessionAndDestroyCachedObjects();
        Utils.addInfoMessage("WebClientX_General_Res", "error.login.loggoff", "loginForm");
        FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
        return WebPage.LOGIN.getNameRedirect();
    }

    /**
     * login on the appserver with session.
     *
     * @param session
     * @param userName
     * @param password
     * @throws Exception
     */
    private void loginAndCacheObjects(HttpSession session, String userName, String password) throws Exception {
        String workstationDesc = "";
        // The id -100 marks the "new workstation" entry (the same value actionChangeWorkstation
        // checks). For it the list lookup is skipped, so workstationCode keeps the value set when
        // the workstation was created and the description stays empty.
        if (this.selectedWorkstation.getID() != -100L) {
            Optional<DTOCode> firstDTOCode = workstationList.stream()
                    .filter(p -> p.getID() == selectedWorkstation.getID()).findFirst();
            DTOCode ws = null;
            if (firstDTOCode.isPresent()) {
                ws = firstDTOCode.get();
            }
            if (ws != null) {
                workstationCode = ws.getCode();
                workstationDesc = ws.getDescription();
            }
        }
        // The login must come before the session attributes are set, because the current language
        // is read from proxy.getUserSession(), which the login fills. The client id is taken and
        // then incremented, so every call uses a new number.
        proxy.loginABSWeb(userName, password, workstationCode, Utils.getUniqueClientAndIncrementAfter());
        DTOListFormPrintConfiguration list = proxy.getPrintingApiMgr()
                .getListFormPrintConfigurationForWS(selectedWorkstation.getID());
        // Other pages read these attribute names from the HTTP session, so renaming a key splits
        // the writer from its readers. The proxy is stored only after a successful login; if
        // loginABSWeb throws, no attribute is written.
        session.setAttribute("KEY_PROXYAPPSERVER", proxy);
        session.setAttribute("systemuser", userName);
        session.setAttribute("currentLanguage", proxy.getUserSession().getCurrentLanguage());
        session.setAttribute("buChanged", false);
        session.setAttribute("workspotChanged", false);
        session.setAttribute("workstation", workstationCode);
        session.setAttribute("workstation_desc", workstationDesc);
        session.setAttribute("workstation_id", this.selectedWorkstation.getID());
        session.setAttribute("listFormPrintConfig", list);
    }

    /**
     * shows the fields for adding a new Workstation when the "new" option is selected
     */
    public void actionChangeWorkstation() {
        try {
            // Choosing the "new" entry, id -100, fills in a suggested code from the server and
            // clears the description.
            if (selectedWorkstation != null && selectedWorkstation.getID() == -100L) {
                addwsVisible = true;
                newWSCode = proxy.getApplicationAccessMgr().getCandidateWorkstationIdentifier();
                newWSDesc = "";
            } else {
                addwsVisible = false;
            }
        } catch (Exception e) {
            logger.error("Cannot get next workstation code", e);
        }
    }

    /**
     * change the business unit.
     */
    public void actionChangeBU() {
        // Only a real business unit (an id above 0) updates the selected id and the plant id used
        // when a workstation is created.
        if (selectedBusinessUnit != null && selectedBusinessUnit.getID() > 0) {
            this.setSelectedBusinessUnitID(selectedBusinessUnit.getID());
            calculatePlantID();
        }
    }

    /**
     * Refreshes the business unit session from appserver with buID.
     *
     * @param buID
     * @return
     */
    public String changeBusinessUnit(long buID) {
        try {
            // The business unit is loaded first and its plant loaded separately and attached, so
            // the user session, the HTTP session and the proxy all hold the same fully loaded
            // unit. Any failure is logged and shown as a general error, and null is always
            // returned.
            BusinessUnit currentBU =
                    Utils.getProxy().getHelperMgr().genericLoad(buID, BusinessUnit.class);
            Plant currentPlant =
                    Utils.getProxy().getHelperMgr().genericLoad(currentBU.getPlant().getID(), Plant.class);
            currentBU.setPlant(currentPlant);
            final UserSession userSession = Utils.getProxy().getUserSession();
            userSession.setBusinessUnit(currentBU);
            Utils.setHttpSessionAttr("currentBusinessUnit", currentBU);
            Utils.getProxy().setCurrentBusinessUnit(currentBU);
            this.selectedBusinessUnitID = currentBU.getID();
            // The selection is re-read from the list so that the bound combobox value is the
            // list's own instance. If the id is missing from the list it becomes null.
            selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBU.getID());
        } catch (Exception ex) {
            logger.error(ex);
            Utils.addGeneralErrorMessage("WebClientX_General_Res", "error.appserver.fatalerror");
        }
        return null;
    }

    /**
     * Finds the workstation with the specified id into the list.
     *
     * @param list
     * @param id
     * @return
     */
    private DTOCode findWorkstation(List<DTOCode> list, long id) {
        Optional<DTOCode> firstDTOCode = list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOCode.isPresent()) {
            return firstDTOCode.get();
        }
        return null;
    }

    /**
     * Finds the businessUnit with the specified id into the list
     *
     * @param list
     * @param id id of the business unit.
     * @return
     */
    private DTOBusinessUnit findBusinessUnit(List<DTOBusinessUnit> list, long id) {
        Optional<DTOBusinessUnit> firstDTOBusinessUnit = list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOBusinessUnit.isPresent()) {
            return firstDTOBusinessUnit.get();
        }
        return null;
    }

    /**
     * @return the businessUnitList
     */
    public List<DTOBusinessUnit> getBusinessUnitList() {
        return businessUnitList;
    }

    /**
     * @param businessUnitList the businessUnitList to set
     */
    public void setBusinessUnitList(ArrayList<DTOBusinessUnit> businessUnitList) {
        this.businessUnitList = businessUnitList;
    }

    /**
     * @return the loginName
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @param loginName the loginName to set
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the workstationCode
     */
    public String getWorkstationCode() {
        return workstationCode;
    }

    /**
     * @param workstationCode the workstationCode to set
     */
    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    /**
     * @return the workstationList
     */
    public List<DTOCode> getWorkstationList() {
        return workstationList;
    }

    /**
     * @param wsList the workstationList to set
     */
    public void setWorkstationList(ArrayList<DTOCode> wsList) {
        this.workstationList = wsList;
    }

    /**
     * @return the userPassVisible
     */
    public boolean isUserPassVisible() {
        return userPassVisible;
    }

    /**
     * @param userPassVisible the userPassVisible to set
     */
    public void setUserPassVisible(boolean userPassVisible) {
        this.userPassVisible = userPassVisible;
    }

    /**
     * @return the wsbuVisible
     */
    public boolean isWsbuVisible() {
        return wsbuVisible;
    }

    /**
     * @param wsbuVisible the wsbuVisible to set
     */
    public void setWsbuVisible(boolean wsbuVisible) {
        this.wsbuVisible = wsbuVisible;
    }

    /**
     * @return the addwsVisible
     */
    public boolean isAddwsVisible() {
        return addwsVisible;
    }

    /**
     * @param addwsVisible the addwsVisible to set
     */
    public void setAddwsVisible(boolean addwsVisible) {
        this.addwsVisible = addwsVisible;
    }

    /**
     * @return the newWSCode
     */
    public String getNewWSCode() {
        return newWSCode;
    }

    /**
     * @param newWSCode the newWSCode to set
     */
    public void setNewWSCode(String newWSCode) {
        // The code is cut to at most 12 characters. A null argument throws, because its length is
        // read.
        if (newWSCode.length() > 12) {
            newWSCode = newWSCode.substring(0, 12);
        }
        this.newWSCode = newWSCode;
    }

    /**
     * @return the newWSDesc
     */
    public String getNewWSDesc() {
        return newWSDesc;
    }

    /**
     * @param newWSDesc the newWSDesc to set
     */
    public void setNewWSDesc(String newWSDesc) {
        // The description is cut to at most 30 characters. A null argument throws.
        if (newWSDesc.length() > 30) {
            newWSDesc = newWSDesc.substring(0, 30);
        }
        this.newWSDesc = newWSDesc;
    }

    /**
     * @return the storageWSID
     */
    public long getStorageWSID() {
        return storageWSID;
    }

    /**
     * @param storageWSID the storageWSID to set
     */
    public void setStorageWSID(long storageWSID) {
        this.storageWSID = storageWSID;
    }

    /**
     * @return the storageBUID
     */
    public long getStorageBUID() {
        return storageBUID;
    }

    /**
     * @param storageBUID the storageBUID to set
     */
    public void setStorageBUID(long storageBUID) {
        this.storageBUID = storageBUID;
    }

    /**
     * @return the requestedConfig
     */
    public boolean isRequestedConfig() {
        return requestedConfig;
    }

    /**
     * @param requestedConfig the requestedConfig to set
     */
    public void setRequestedConfig(boolean requestedConfig) {
        this.requestedConfig = requestedConfig;
    }

    /**
     * @return the selectedWorkstation
     */
    public DTOCode getSelectedWorkstation() {
        return selectedWorkstation;
    }

    /**
     * @param selectedWorkstation the selectedWorkstation to set
     */
    public void setSelectedWorkstation(DTOCode selectedWorkstation) {
        this.selectedWorkstation = selectedWorkstation;
    }

    /**
     * @return the selectedBusinessUnit
     */
    public DTOBusinessUnit getSelectedBusinessUnit() {
        return selectedBusinessUnit;
    }

    /**
     * @param selectedBusinessUnit the selectedBusinessUnit to set
     */
    public void setSelectedBusinessUnit(DTOBusinessUnit selectedBusinessUnit) {
        this.selectedBusinessUnit = selectedBusinessUnit;
    }

    /**
     * @param selectedBusinessUnitID the selectedBusinessUnitID to set
     */
    public void setSelectedBusinessUnitID(long selectedBusinessUnitID) {
        this.selectedBusinessUnitID = selectedBusinessUnitID;
    }

    /**
     * @return the selectedBusinessUnitID
     */
    public long getSelectedBusinessUnitID() {
        return selectedBusinessUnitID;
    }

    /**
     * @return the cookieConsent
     */
    public String getCookieConsent() {
        return cookieConsent;
    }

    /**
     * @param cookieConsent the cookieConsent to set
     */
    public void setCookieConsent(String cookieConsent) {
        this.cookieConsent = cookieConsent;
    }

    /**
     * @return the display captcha
     */
    public boolean isDisplayCaptcha() {
        return displayCaptcha;
    }

    /**
     * @param displayCaptcha the display captcha to set
     */
    public void setDisplayCaptcha(boolean displayCaptcha) {
        this.displayCaptcha = displayCaptcha;
    }

    /**
     * @return the invalid captcha
     */
    public boolean isInvalidCaptcha() {
        return invalidCaptcha;
    }

    /**
     * @param invalidCaptcha the invalid captcha to set
     */
    public void setInvalidCaptcha(boolean invalidCaptcha) {
        this.invalidCaptcha = invalidCaptcha;
    }

    /**
     * @return the relogin with captcha required
     */
    public boolean isReloginWithCaptchaRequired() {
        return reloginWithCaptchaRequired;
    }

    /**
     * @param reloginWithCaptchaRequired the relogin with captcha required to set
     */
    public void setReloginWithCaptchaRequired(boolean reloginWithCaptchaRequired) {
        this.reloginWithCaptchaRequired = reloginWithCaptchaRequired;
    }

    /**
     * @return the failed login captcha
     */
    public boolean isFailedLoginWithCaptcha() {
        return failedLoginWithCaptcha;
    }

    /**
     * @param failedLoginWithCaptcha the failed login captcha to set
     */
    public void setFailedLoginWithCaptcha(boolean failedLoginWithCaptcha) {
        this.failedLoginWithCaptcha = failedLoginWithCaptcha;
    }

    /**
     * Gives the title for the login page, which will be different if the login is ABS or LDAP
     *
     * @return
     */
    public String getTitleBasedOnLoginMode() {
        return ldapHelper.getTitleBasedOnLoginMode();
    }

    public void setBusinessUnitList(List<DTOBusinessUnit> businessUnitList) {
        this.businessUnitList = businessUnitList;
    }
}
