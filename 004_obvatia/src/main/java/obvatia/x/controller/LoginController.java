/*
 * Runs a two-step web sign-in that lives in the HTTP session. The first step checks the login name
 * and password through the LDAP helper or the application server's authentication manager, and
 * asks for a captcha after failed attempts. The second step picks a business unit and a
 * workstation. actionValidateUserPass loads both lists and preselects values from the browser's
 * local storage or the stored user preferences. It calls actionProceed directly when both values
 * are found and no configuration was requested. actionProceed can create a workstation and checks
 * the user group's business unit rights, then logs in through the proxy, fills HTTP session
 * attributes and prepares the printing engine.
 */
package obvatia.x.controller;

import obvatia.bl.applicationaccess.DialogEnum;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.webX.AccessLevel;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.WebXDTODialogInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.UserSession;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.DialogsAccessRightsDetails;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.x.menu.WebXDialog;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.ServletInitParams;
import obvatia.x.util.AppClient;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.LDAPLoginWebHelper;
import obvatia.x.util.UtilNavigation;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;
import obvatia.x.util.UtilsSecurity;
import obvatia.x.util.WebClientLogger;
import obvatia.x.view.GuestPreferences;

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
 * Login controller
 */
@Named
@SessionScoped
public class LoginController implements Serializable {
    private final WebClientLogger logger = new WebClientLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Connection to the application server, created in postConstruct; after a successful login it
     * is also stored in the HTTP session under KEY_PROXYAPPSERVER.
     */
    private WebClientProxyAppServer proxy;

    private String loginName;
    private String password;
    private String workstationCode;

    private List<DTOBusinessUnit> businessUnitList = new ArrayList<>();
    private List<DTOCode> workstationList = new ArrayList<>();

    private DTOCode selectedWorkstation;
    private DTOBusinessUnit selectedBusinessUnit;
    /**
     * Kept in step with selectedBusinessUnit by actionChangeBU, actionProceed and
     * changeBusinessUnit.
     */
    private long selectedBusinessUnitID;

    /**
     * Authenticated user profile; null until the first step succeeds and reset to null when the
     * user is inactive, denied or goes back. A non-null value makes actionValidateUserPass skip
     * the server password check.
     */
    private SysUserProfile sysUser;
    /**
     * userPassVisible and wsbuVisible switch the page between the credential step and the business
     * unit and workstation step; addwsVisible shows the new-workstation fields.
     */
    private boolean userPassVisible = true;
    private boolean wsbuVisible;
    private boolean addwsVisible;
    // New workstatoion details
    private String newWSCode;
    private String newWSDesc;
    /**
     * Plant of the selected business unit, filled by calculatePlantID from businessUnitList; a
     * value below 1 means it has not been worked out yet.
     */
    private long plantID;

    // For local storage
    private long storageWSID;
    /**
     * storageWSID and storageBUID hold IDs taken from the browser's local storage. An ID of 0 or
     * less, or one missing from the loaded lists, is ignored in favour of the stored user
     * preferences.
     */
    private long storageBUID;
    /**
     * When true, actionValidateUserPass stops on the second step so the user can choose, even if
     * valid stored values were found.
     */
    private boolean requestedConfig;
    /**
     * Only the exact string "true" counts as consent; any other value, including the empty
     * default, stops writing to local storage.
     */
    private String cookieConsent = "";

    //For Captcha check
    private boolean displayCaptcha;
    /**
     * displayCaptcha makes the next actionValidateUserPass demand a valid captcha response; the
     * other flags choose which message displayGrowlMessages shows.
     */
    private boolean invalidCaptcha;
    private boolean reloginWithCaptchaRequired;
    private boolean failedLoginWithCaptcha;

    /**
     * Taken from the maxFailedLoginsPerUser context parameter, falling back to 10; it is passed to
     * both the LDAP helper and the server password check.
     */
    private int maxRetries;

    /**
     * Built once by initLDAP; later initLDAP calls only reinitialise it.
     */
    private LDAPLoginWebHelper ldapHelper;

    @Inject
    private LanguageController languageController;

    @Inject
    private GuestPreferences guestPreferences;

    @Inject
    private LicenseMenus licenseMenus;

    /**
     * Being transient, this reference is left out when the session bean is serialized.
     */
    @Inject
    private transient LogoPlantsController logoPlantsController;

    @Inject
    private ConversationBean conversation;

    /**
     * Runs once when the session bean is created. Any exception in creating the proxy or parsing
     * the parameter is logged and maxRetries falls back to 10. A NumberFormatException for a
     * non-numeric value is one such case. initLDAP runs after the try block, so it always sees the
     * final maxRetries.
     */
    @PostConstruct
    public void postConstruct() {
        try {
            this.proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
            // Registers a callback that calls Utils.logOutInvalidateSessionAndDestroyCachedObjects
            // when the proxy reports that the application server stopped.
            this.proxy.setAppServerStoppedListener(() -> Utils.logOutInvalidateSessionAndDestroyCachedObjects());

            displayGrowlMessages();

            maxRetries = Integer.parseInt(FacesContext.getCurrentInstance().getExternalContext()
                    .getInitParameter("maxFailedLoginsPerUser"));
        } catch (Exception e) {
            logger.error("", e);
            maxRetries = 10;
        }

        initLDAP();
    }

    /**
     * On the first call it builds the helper from the proxy, the resource bundle name and the
     * retry limit. If that throws, a no-argument helper is used instead, so the other methods
     * always find ldapHelper set. When a helper already exists it is only reinitialised, and
     * errors are only logged.
     */
    private void initLDAP() {

        if (ldapHelper != null) {
            try {
                ldapHelper.initLDAP();
            } catch (ServerArchipelException e) {
                logger.error(e);
            }
            return;
        }

        try {
            this.ldapHelper = new LDAPLoginWebHelper(proxy, "WebClientX_General_Res", maxRetries);
        } catch (ServerArchipelException e) {
            logger.error(e);
            this.ldapHelper = new LDAPLoginWebHelper();
        }
    }

    /**
     * Displays growl messages
     */
    private void displayGrowlMessages() {
        // The relogin hint is shown once and then cleared. The other two flags stay set until
        // actionValidateUserPass or handleMaxRetriesReachedOrFailedLoginNeedsCaptcha changes them.
        if (reloginWithCaptchaRequired) {
            Utils.addInfoMessage("WebClientX_General_Res", "app.loginpage.SolveCaptcha", "loginForm");
            reloginWithCaptchaRequired = false;
        }
        if (failedLoginWithCaptcha) {
            Utils.addWarningMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
        }
        if (invalidCaptcha) {
            Utils.addWarningMessage("WebClientX_General_Res", "app.loginpage.InvalidCaptcha", "loginForm");
        }
    }

    /**
     * Load Workstation And Business Unit Comboboxes
     *
     * @throws ServerArchipelException
     */
    private void loadBusinessUnitAndWorkstationComboboxes() throws ServerArchipelException {
        // Both lists replace the previous ones. They must be loaded before
        // loadDataFromLocalStorageAndDatabase, which checks stored IDs against them.
        this.businessUnitList = proxy.getAuthenticationMgr().getAllBusinessUnitsForLogin();
        this.workstationList = proxy.getAuthenticationMgr().getAllWorkstationsForLogin();
    }

    /**
     * Load workstation and business unit from local storage or from the user preferences
     *
     * @return true - if both a workstation and a business unit were found
     * @throws ServerArchipelException
     */
    private boolean loadDataFromLocalStorageAndDatabase() throws ServerArchipelException {
        // Stays -1 when neither local storage nor preferences supply an ID. The find methods then
        // return null unless a list entry has ID -1.
        long currentWorkstationID = -1L;
        long currentBusinessUnitID = -1L;

        Map<String, SystemUserPreference> settingsMap = new HashMap<>();

        boolean validStoredWS = isStoredWSValid(storageWSID);
        boolean validStoredBU = isStoredBUValid(storageBUID);

        // if we have local storage and got BU and WS, the preferences are not even read from database
        if (!validStoredWS || !validStoredBU) {
            // Example: storageWSID 5 is in workstationList but storageBUID is 0. The preferences
            // are read, the workstation comes from storage and the business unit from CURRENT_BU.
            settingsMap = proxy.getAuthenticationMgr().getSystemUserPreferences(sysUser.getID());
        }

        if (validStoredWS) {
            currentWorkstationID = storageWSID;
        } else {
            if (settingsMap.get("CURRENT_WORKSTATION") != null
                && settingsMap.get("CURRENT_WORKSTATION").getValue() != null) {
                // A non-numeric preference value makes Long.parseLong throw NumberFormatException,
                // which actionValidateUserPass reports as a fatal error.
                currentWorkstationID = Long.parseLong(settingsMap.get("CURRENT_WORKSTATION").getValue());
            }
        }

        if (validStoredBU) {
            currentBusinessUnitID = storageBUID;
        } else {
            if (settingsMap.get("CURRENT_BU") != null &&
                settingsMap.get("CURRENT_BU").getValue() != null) {
                currentBusinessUnitID = Long.parseLong(settingsMap.get("CURRENT_BU").getValue());
            }
        }

        // A lookup gives null when its ID is not in the freshly loaded list. A stale preference
        // therefore leaves the user on the second step instead of logging in.
        selectedWorkstation = findWorkstation(workstationList, currentWorkstationID);
        selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBusinessUnitID);

        return selectedWorkstation != null && selectedBusinessUnit != null;
    }

    /**
     * An ID counts only when it is positive and present in the already loaded list; the
     * workstation check below follows the same rule.
     */
    private boolean isStoredBUValid(long id) {
        return id > 0L && businessUnitList.stream().anyMatch(p -> p.getID() == id);
    }

    private boolean isStoredWSValid(long id) {
        return id > 0L && workstationList.stream().anyMatch(p -> p.getID() == id);
    }

    /**
     * Validate User And Password
     *
     * @return - redirect to the route_check_in menu task, or stay on login page
     */
    public String actionValidateUserPass() {
        // A session holding Boolean.TRUE under differentUsers blocks the login. The message is
        // kept in the flash scope so it survives a redirect.
        Object diffUsers = FacesContext.getCurrentInstance().
                getExternalContext().getSessionMap().get("differentUsers");
        if (diffUsers instanceof Boolean && (Boolean) diffUsers) {
            Utils.addInfoMessage("WebClientX_General_Res", "warning.login.differentuser", "loginForm");
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            return null;
        }
        boolean solvedCaptcha = false;
        String captchaResponse = FacesContext.getCurrentInstance()
                .getExternalContext().getRequestParameterMap()
                .get("g-recaptcha-response");
        // When a captcha is required, a missing, empty or rejected response sets invalidCaptcha
        // and redirects to the login page. A valid one sets solvedCaptcha so both password checks
        // know it was passed.
        if (displayCaptcha) {
            if (captchaResponse == null || "".equals(captchaResponse)
                    || !UtilsSecurity.isValidCaptchaResponse(captchaResponse,
                    ServletInitParams.getInstance().getCaptchaPrivateKey())) {
                invalidCaptcha = true;
                UtilNavigation.navigateToPageRedirect(WebXPage.LOGIN);
                return null;
            }
            solvedCaptcha = true;
        }
        // Clearing both flags here means the captcha is asked for again only after a later failure
        // calls handleMaxRetriesReachedOrFailedLoginNeedsCaptcha.
        displayCaptcha = false;
        invalidCaptcha = false;

        if (loginName == null || loginName.trim().isEmpty()) {
            Utils.addInfoMessage("WebClientX_General_Res", "error.login.userName.required", "loginForm");

            ldapHelper.handleEmptyLoginName();

            return null;
        }
        try {
            // The LDAP helper is tried first, and an error from it ends the method. On success it
            // may already have filled sysUser, loginName and password through
            // updateUserDetailsByLDAP.
            if (hasErrorValidateUserPassLDAP(solvedCaptcha)) {
                return null;
            }

            // The server check runs only when LDAP left no user. It gets the name trimmed and
            // upper-cased, so " ab " becomes "AB", plus the trimmed password, the retry limit and
            // the captcha state.
            if (sysUser == null) {
                sysUser = proxy.getAuthenticationMgr().checkUserPassSecured(loginName.trim().toUpperCase(),
                        password.trim(), maxRetries, solvedCaptcha);
            }

            if (sysUser == null) {
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
                return null;
            }

            // An inactive ABSADM account is still accepted; any other inactive user is cleared and
            // rejected.
            if (!sysUser.getName().equals("ABSADM") && !sysUser.isActive()) {
                sysUser = null;
                logger.error(UtilResources.translate("WebClientX_General_Res", "error.login.userNotActive"),
                        new InactiveSysUserException());
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive", "loginForm");
                return null;
            }

            // 0 - no access to the route check in
            if (sysUser.getUserGroup().getAllowWebRouteCheckIn() == 0) {
                sysUser = null;
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.access.denied", "loginForm");
                return null;
            }

            // 1 - read only access
            if (sysUser.getUserGroup().getAllowWebRouteCheckIn() == 1) {
                licenseMenus.setAccessLevel(AccessLevel.READ_ONLY);
            } else {
                // Any value other than 0 or 1 grants full access.
                licenseMenus.setAccessLevel(AccessLevel.FULL);
            }

            // The lists must be loaded before stored IDs are checked against them.
            loadBusinessUnitAndWorkstationComboboxes();

            boolean storageOK = loadDataFromLocalStorageAndDatabase();

            // Switches the page to the business unit and workstation step.
            userPassVisible = false;
            wsbuVisible = true;

            // Example: requestedConfig is false and both IDs are found, so actionProceed runs in
            // the same request and its outcome is returned. Otherwise null keeps the user on the
            // page to choose.
            if (requestedConfig || !storageOK) {
                return null;
            } else {
                return actionProceed();
            }
        } catch (InvalidSysUserException ex) {
            // MAXRETRIESREACHED and FAILEDLOGINNEEDSCAPTCHA switch to captcha mode; any other
            // invalid-user error only shows the invalid-login warning.
            if (!"MAXRETRIESREACHED".equals(ex.getOriginalMessage())
                    &&
                    !"FAILEDLOGINNEEDSCAPTCHA".equals(ex.getOriginalMessage())) {
                logger.info(UtilResources.translate("WebClientX_General_Res", "error.login.invalid"));
                Utils.addWarningMessage("WebClientX_General_Res", "error.login.invalid", "loginForm");
                return null;
            }
            handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ex.getOriginalMessage());
            return null;

        } catch (Exception ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.appserver.fatalerror"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.appserver.fatalerror", "loginForm");
            return null;
        }
    }

    /**
     * Returns false when the helper accepts the credentials and true otherwise. In both cases the
     * user details are copied from the helper unless it was and still is in ABS login mode. A
     * captcha message recorded by the helper is handled once and then cleared, so it is not
     * handled twice.
     */
    private boolean hasErrorValidateUserPassLDAP(boolean solvedCaptcha) throws ServerArchipelException {

        // Read before the check because hasValidUserPassLDAP can change the login mode, and
        // updateUserDetailsByLDAP compares the before and after values.
        boolean previousABSLogin = ldapHelper.isABSLogin();

        if (ldapHelper.hasValidUserPassLDAP(solvedCaptcha, loginName, password)) {

            updateUserDetailsByLDAP(previousABSLogin);

            return false;
        }

        if (ldapHelper.getExceptionCaptcha() != null) {

            handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(ldapHelper.getExceptionCaptcha());
            ldapHelper.setExceptionCaptcha(null);
        }

        updateUserDetailsByLDAP(previousABSLogin);

        return true;
    }

    /**
     * @param exceptionMessage the key of error: max retries reached or failed login needs captcha
     */
    private void handleMaxRetriesReachedOrFailedLoginNeedsCaptcha(String exceptionMessage) {
        // The next attempt always requires a captcha. A recognised key sets exactly one of the two
        // message flags; any other string sets neither. The redirect reloads the login page with
        // the captcha shown.
        displayCaptcha = true;
        invalidCaptcha = false;
        reloginWithCaptchaRequired = "MAXRETRIESREACHED".equals(exceptionMessage);
        failedLoginWithCaptcha = "FAILEDLOGINNEEDSCAPTCHA".equals(exceptionMessage);
        UtilNavigation.navigateToPageRedirect(WebXPage.LOGIN);
    }

    /**
     * Proceed to page route_check_in or add new Workstation then proceed to page route_check_in
     */
    public String actionProceed() {
        try {
            // Both selections are required. The business unit is checked first, so when both are
            // missing only its message appears.
            if (selectedBusinessUnit == null) {
                Utils.addInfoMessage("WebClientX_General_Res", "error.login.businessunit.required",
                        "loginForm");
                return null;
            }

            if (selectedWorkstation == null) {
                Utils.addInfoMessage("WebClientX_General_Res", "error.login.workstation.required",
                        "loginForm");
                return null;
            }

            // A selected workstation with an ID below 1 while the add-workstation fields are shown
            // leads to creating one from newWSCode and newWSDesc.
            if (selectedWorkstation.getID() < 1 && addwsVisible) {
                if ("".equals(newWSCode)) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.wscode.required", "loginForm");
                    return null;
                }

                if ("".equals(newWSDesc)) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.wsdesc.required", "loginForm");
                    return null;
                }
                try {
                    // The server returns the new ID. A UniqueConstrainedException means the code
                    // is already taken, and the user stays on the page.
                    selectedWorkstation = new DTOCode(this.createNewWorkstation(), newWSCode, newWSDesc);
                } catch (UniqueConstrainedException ex) {
                    Utils.addInfoMessage("WebClientX_General_Res", "error.login.workstation.exists", "loginForm");
                    return null;
                }
                // The new entry joins workstationList so loginAndCacheObjects can find its code
                // and description by ID.
                this.workstationCode = newWSCode;
                workstationList.add(selectedWorkstation);
            }

            // This check runs on every proceed, so a business unit taken from local storage or
            // preferences that the user group may not use is still rejected.
            if (!proxy.getAuthenticationMgr().existsBusinessUnitForUserGroup(selectedBusinessUnit.getID(),
                    sysUser.getUserGroup().getID())) {
                Utils.addErrorMessage("WebClientX_General_Res", "error.login.businessUnit.denied",
                        "loginForm");
                return null;
            }
            setSelectedBusinessUnitID(selectedBusinessUnit.getID());

            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();

            HttpServletRequest request = (HttpServletRequest) context.getRequest();
            HttpSession session = request.getSession();

            // Local storage is written only with consent, before the login, through a script run
            // in the browser.
            if (weHaveCookieConsent()) {
                saveDataToLocalStorage(selectedWorkstation.getID(), selectedBusinessUnit.getID());
            }

            // Order: login and session attributes come first, then user settings and the business
            // unit switch. The workstation lookup by code, the printing setup, menu loading and
            // saving the chosen pair follow.
            loginAndCacheObjects(session, loginName.trim().toUpperCase(), this.password.trim());

            guestPreferences.loadSettingsForUser();
            changeBusinessUnit(selectedBusinessUnit.getID());


            // Looked up by workstationCode, which loginAndCacheObjects or the new-workstation
            // branch has just set.
            Workstation workstation = Utils.getProxy().getApplicationAccessMgr()
                    .getWorkstationByNumber(workstationCode);
            initializePrintingEngineManager(workstation);

            session.setAttribute("ws_timezone", workstation.getTimezone());

            licenseMenus.retrieveAllWorkSpotsAndMenuItemsForUserGroup();
            guestPreferences.saveWorkstationAndBusinessUnit(selectedWorkstation.getID(), selectedBusinessUnit.getID());
        } catch (InactiveSysUserException ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.login.userNotActive"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.userNotActive", "loginForm");

            return null;

        } catch (SysUserLockedOutException ex) {
            logger.error(UtilResources.translate("WebClientX_General_Res", "error.login.lockedout"), ex);
            Utils.addErrorMessage("WebClientX_General_Res", "error.login.lockedout", "loginForm");

            return null;

        } catch (Exception ex) {
            // The server's message text is matched to tell an already connected ABSADM apart from
            // other failures; every other exception is shown as a fatal error.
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

        return WebXPage.ROUTE_CHECK_IN.getNameRedirect(); // Go redirect to route_check_in job
    }

    /**
     * Update user details by LDAP
     */
    private void updateUserDetailsByLDAP(boolean previousABSLogin) {
        // When the helper was in ABS login mode before and after the check, the values typed by
        // the user stay. Otherwise name, password and user come from the helper, and a null user
        // there makes actionValidateUserPass fall back to the server check.
        if (previousABSLogin && ldapHelper.isABSLogin()) {
            return;
        }

        loginName = ldapHelper.getLoginName();
        password = ldapHelper.getPassword();
        sysUser = ldapHelper.getSysUser();
    }

    /**
     * Back to  page login - Show/Hide view
     *
     * @return null
     */
    public String actionBack() {

        // Returns to the credential step. In ABS login mode the typed name is kept; otherwise the
        // helper's domain login name is shown. Clearing sysUser forces a fresh password check on
        // the next submit.
        this.loginName = ldapHelper.isABSLogin() ? this.loginName : ldapHelper.getDomainLoginName();
        userPassVisible = true;
        wsbuVisible = false;
        addwsVisible = false;
        sysUser = null;

        return null;
    }

    /**
     * Save data to client's local storage
     *
     * @param wsID - Workstation ID
     * @param buID - Business Unit ID
     */
    private void saveDataToLocalStorage(long wsID, long buID) {
        // The IDs are longs joined into the script text, so only digits and a minus sign reach the
        // client code.
        PrimeFaces.current().executeScript("localStorage.setItem(\"WorkstationID\"," + wsID + ");");
        PrimeFaces.current().executeScript("localStorage.setItem(\"BusinessUnitID\"," + buID + ");");
    }

    /**
     * Check if the user has given cookie consent to use local storage
     *
     * @return true - if cookie consent exists
     */
    public boolean weHaveCookieConsent() {
        return "true".equals(this.cookieConsent);
    }

    /**
     * Create new Workstation
     *
     * @return ID - of the new Workstation
     * @throws ServerArchipelException
     */
    private long createNewWorkstation() throws ServerArchipelException {
        // The plant comes from plantID, which is worked out from the selected business unit when
        // it is still below 1.
        Workstation ws = new Workstation();
        ws.setCode(newWSCode);
        ws.setDescription(newWSDesc);
        ws.setBusinessUnit(new BusinessUnit(selectedBusinessUnit.getID()));
        if (plantID < 1) {
            calculatePlantID();
        }
        ws.setPlant(new Plant(plantID));
        return proxy.getAuthenticationMgr().addWorkstationForLogin(ws);
    }

    /**
     * Initialise printing Engine Manager with workstation and basic server details
     *
     * @param workstation select workstation
     */
    private void initializePrintingEngineManager(Workstation workstation) {

        // Reads the currentBusinessUnit session attribute that changeBusinessUnit sets, so this
        // must run after it.
        BusinessUnit bu = (BusinessUnit) Utils.getHttpSessionAttr("currentBusinessUnit");

        PrintingEngineManager.getInstance().setReportServerClusterProvider(Utils.getProxy().getReportServerClusterProvider());

        // Sets default values.
        PrintingEngineManager.getInstance().setReportServerName("localhost");
        PrintingEngineManager.getInstance().setReportServerPort(9000);
        PrintingEngineManager.getInstance().setReportServerRMIport(2004);
        // Only the cluster comes from the workstation; the server name and both ports are fixed
        // values.
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
        // sets 'UTF-8' charset
        PrintingEngineManager.getInstance().setEngineCharset("UTF-8");
        // Sets the DB Logging Information elements.
        PrintingEngineManager.getInstance().setDbLoggingInfo(new PrintingEngineManager.DbLoggingInfo(Utils.getProxy()
                .getSysUserProfile().getName(),
                workstation.getCode(), bu.getCode()));
    }

    /**
     * Calculate Plant ID from selected Business Unit
     */
    private void calculatePlantID() {
        // Leaves plantID unchanged when the selected business unit is not in businessUnitList.
        Optional<DTOBusinessUnit> firstDTOBusinessUnit = businessUnitList
                .stream().filter(p -> p.getID() == selectedBusinessUnit.getID()).findFirst();
        if (firstDTOBusinessUnit.isPresent()) {
            plantID = firstDTOBusinessUnit.get().getPlantId();
        }
    }

    /**
     * Ends the conversation before the session is invalidated. The logoff message is then kept in
     * the flash scope so it survives the redirect to the login page.
     */
    public String logoffAction() {

        conversation.endConversation();

        Utils.logOutInvalidateSessionAndDestroyCachedObjects();

        Utils.addInfoMessage("WebClientX_General_Res", "error.login.loggoff", "loginForm");

        FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);

        return WebXPage.LOGIN.getNameRedirect();
    }

    /**
     * Login and Cache Objects
     *
     * @param session
     * @param userName
     * @param password
     * @throws Exception
     */
    private void loginAndCacheObjects(HttpSession session, String userName, String password) throws Exception {
        // For any workstation other than the -100 entry, the code and description come from
        // workstationList by ID. For -100, workstationCode keeps its current value and the
        // description stays empty.
        String workstationDesc = "";
        if (selectedWorkstation.getID() != -100) {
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

        // Each login gets a client number from Utils.getUniqueClientAndIncrementAfter. The dialog
        // access rights are placed on the proxy right after login.
        proxy.loginABSWeb(userName, password, workstationCode, Utils.getUniqueClientAndIncrementAfter());
        setDialogInfoOnProxy();

        session.setAttribute("KEY_PROXYAPPSERVER", this.proxy);
        session.setAttribute("systemuser", userName);
        session.setAttribute("currentLanguage",
                proxy.getUserSession().getCurrentLanguage());
        // buChanged and workspotChanged start as false for each login.
        session.setAttribute("buChanged", false);
        session.setAttribute("workspotChanged", false);
        session.setAttribute("workstation", workstationCode);
        session.setAttribute("workstation_desc", workstationDesc);
        session.setAttribute("workstation_id", selectedWorkstation.getID());
        languageController.setLanguage(proxy.getUserSession().getCurrentLanguage().getCode());
    }

    /**
     * Set access right for Route Check In Dialog
     */
    private void setDialogInfoOnProxy() {
        // Read-only access from the first step becomes a one-entry list of read-only dialogs
        // holding the route check-in code; with full access the list stays empty.
        boolean readOnly = AccessLevel.READ_ONLY == licenseMenus.getAccessLevel(WebXDialog.ROUTE_CHECK_IN);
        String dialogCode = DialogEnum.WEB_ROUTE_CHECK_IN.getCode();
        WebXDTODialogInfo info = new WebXDTODialogInfo(dialogCode, readOnly);
        List<String> openedReadOnlyDialogs = new ArrayList<>(1);
        if (readOnly) {
            openedReadOnlyDialogs.add(dialogCode);
        }
        DialogsAccessRightsDetails details = new DialogsAccessRightsDetails(openedReadOnlyDialogs, info, false);
        proxy.setDialogsAccessRightsDetails(details);
    }

    /**
     * Action Change Workstation
     */
    public void actionChangeWorkstation() {
        try {
            // Choosing the -100 entry opens the add-workstation fields, prefilled with a
            // server-suggested code and an empty description. Any other choice hides them, and a
            // failure to fetch the code is only logged.
            if (selectedWorkstation != null && selectedWorkstation.getID() == -100) {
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
     * Ignores a null selection or one with an ID of 0 or less. Otherwise it records the ID and
     * recalculates plantID for a later new workstation.
     */
    public void actionChangeBU() {
        if (selectedBusinessUnit != null && selectedBusinessUnit.getID() > 0) {
            setSelectedBusinessUnitID(selectedBusinessUnit.getID());
            calculatePlantID();
        }
    }

    /**
     * Change Business Unit
     *
     * @param buID Business Unit ID
     * @return null
     */
    public String changeBusinessUnit(long buID) {
        // Loads the business unit and its plant by ID, then hands the unit to the user session,
        // the currentBusinessUnit session attribute and the proxy before refreshing the logo.
        // Errors are logged and shown as a general error; the method always returns null, keeping
        // the current page.
        try {
            BusinessUnit currentBU = Utils.getProxy().getHelperMgr().genericLoad(buID, BusinessUnit.class);

            // We need to reload plant
            Plant currentPlant = Utils.getProxy().getHelperMgr().genericLoad(currentBU.getPlant().getID(), Plant.class);
            currentBU.setPlant(currentPlant);

            UserSession userSession = Utils.getProxy().getUserSession();

            userSession.setBusinessUnit(currentBU);
            Utils.setHttpSessionAttr("currentBusinessUnit", currentBU);
            Utils.getProxy().setCurrentBusinessUnit(currentBU);
            selectedBusinessUnitID = currentBU.getID();
            // Reselects the matching list entry, or null when the business unit is not in
            // businessUnitList.
            selectedBusinessUnit = findBusinessUnit(businessUnitList, currentBU.getID());
            logoPlantsController.refreshLogo(currentBU);
        } catch (Exception ex) {
            logger.error(ex);
            Utils.addGeneralErrorMessage("WebClientX_RouteCheckIn_Res",
                    "error.appserver.fatalerror");
        }

        return null;
    }

    /**
     * Find Workstation by id
     *
     * @param list
     * @param id
     * @return DTOCode
     */
    private DTOCode findWorkstation(List<DTOCode> list, long id) {
        // Returns the first entry with the ID, or null when none matches or the list is empty;
        // findBusinessUnit works the same way.
        Optional<DTOCode> firstDTOCode = list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOCode.isPresent()) {
            return firstDTOCode.get();
        }

        return null;
    }

    /**
     * Find Business Unit by id
     *
     * @param list
     * @param id
     * @return DTOBusinessUnit
     */
    private DTOBusinessUnit findBusinessUnit(List<DTOBusinessUnit> list, long id) {
        Optional<DTOBusinessUnit> firstDTOBusinessUnit = list.stream().filter(p -> p.getID() == id).findFirst();
        if (firstDTOBusinessUnit.isPresent()) {
            return firstDTOBusinessUnit.get();
        }

        return null;
    }

    public List<DTOBusinessUnit> getBusinessUnitList() {
        return businessUnitList;
    }

    public void setBusinessUnitList(ArrayList<DTOBusinessUnit> businessUnitList) {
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
        // Codes longer than 12 characters keep only their first 12, so a 15-character entry loses
        // its last 3.
        if (newWSCode.length() > 12) {
            newWSCode = newWSCode.substring(0, 12);
        }
        this.newWSCode = newWSCode;
    }

    public String getNewWSDesc() {
        return newWSDesc;
    }

    public void setNewWSDesc(String newWSDesc) {
        // Descriptions longer than 30 characters keep only their first 30.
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

    /**
     * The page title comes from the LDAP helper and follows its current login mode.
     */
    public String getTitleBasedOnLoginMode() {
        return this.ldapHelper.getTitleBasedOnLoginMode();
    }
}
