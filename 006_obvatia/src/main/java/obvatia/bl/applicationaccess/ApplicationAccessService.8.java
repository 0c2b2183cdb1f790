package obvatia.bl.applicationaccess;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CompressedImage;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.exception.LogRequestDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSRestUtils;
import obvatia.util.ABSStringUtils;

import jakarta.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logic controller class for Application Access (Dialogs, Menus, etc)
 *
 */
@Service
public class ApplicationAccessService extends GenericService {

    private PDCustomer pdCustomer;

    private PDCustomerActivities pdCustomerActivities;

    private PDBusinessUnit pdBusinessUnit;

    private PDSysUserProfile pdSysUserProfile;

    private PDContact pdContact;

    private PDContactResolution pdContactResolution;

    private PDMenu pdMenu;

    private PDMenuItem pdMenuItem;

    private ServerSessionMgr serverSessionMgr;

    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDTeleservicesExport pdTeleservicesExport;

    private PDCompressedImage pdCompressedImage;

    private PDWebServiceLog pdWebServiceLog;

    private PDPeripheralAgent pdPeripheralAgent;

    /**
     * This method implements the background process for the automatic closing of contacts.
     *
     * @param plantProcess contains the Plant information of the current background thread that will be used to
     *                     determine all contacts that will be automatically closed.
     * @throws ServerArchipelException
     */
    public void markContactsAsClosed(PlantProcess plantProcess) throws ServerArchipelException {
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
        int numberOfContactsNotUpdated = 0;
        ScheduledProcessLogFile log = null;
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
        // A job ID is passed to the log only when a log destination is configured, it is not 1,
        // and the process has a job. Otherwise the log gets -1.
        if (settingLogDestination > -1 && settingLogDestination != 1
                && plantProcess.getAbsLogProcessJob() != null) {
            absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
        }
        try {
            log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 0, absLogProcessJobID,
                    settingLogDestination);
            log.addMessageLinePlusNewLine("");

            // A system user ID of 0 is replaced with 1 before the user name lookup, so every
            // closed contact is stamped with a real user.
            if (plantProcess.getSystemUserID() == 0) {
                plantProcess.setSystemUserID(1);
            }
            List<ContactDetailsForUpdate> contactsThatWillBeMarkedAsClosed = pdContact
                    .getContactsThatWillBeMarkedAsClosed(plantProcess.getPlant().getID());
            ContactResolution contactResolution = pdContactResolution.getDefaultContactResolution();
            String systemUserName = pdSysUserProfile.getUserNameByID(plantProcess.getSystemUserID());

            log.addMessageLinePlusNewLine(getResourceBundle().getString("msgClosedContacts"));
            log.addMessageLinePlusNewLine(getMessageHeaderForContactCloseProcess());
            // The 106-character rule matches the header width: 16 + 30 + 30 + 10 + 20.
            log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", 106, '-'));

            for (ContactDetailsForUpdate contact : contactsThatWillBeMarkedAsClosed) {

                // The default resolution is applied only to contacts that have none. If no default
                // exists, the resolution ID stays 0.
                if (contact.getContactResolutionID() == 0 && contactResolution != null) {
                    contact.setContactResolutionID(contactResolution.getID());
                    contact.setContactResolutionDescription(contactResolution.getDescription());
                }
                contact.setSystemUserName(systemUserName);
                contact.setSystemUserID(plantProcess.getSystemUserID());
                // Each contact gets its own try block, so one failed close is counted and logged
                // without stopping the rest of the batch.
                try {
                    pdContact.processAutoCloseContact(contact);
                    log.addLineContactUpdate(contact, getResourceBundle().getString("msgCloseContactsClosedStatus"));
                } catch (ServerArchipelException e) {
                    numberOfContactsNotUpdated++;
                    contact.setContactResolutionDescription(getResourceBundle().getString("msgCloseContactsError"));
                    // The log shows only the error code part of the database message.
                    log.addLineContactUpdate(contact, getDatabaseErrorCode(e.getOriginalMessage()));

                }
            }

            log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", 106, '-'));
            // Closed total = contacts found minus failures. For example, 12 found with 2 failed
            // reports 10.
            log.addMessageLinePlusNewLine(ABSStringUtils
                    .rightPad(getResourceBundle().getString("msgCloseContactsTotalClosed"), 15, ' ')
                    + (contactsThatWillBeMarkedAsClosed.size() - numberOfContactsNotUpdated));
            log.addMessageLinePlusNewLine(
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalErrors"), 15, ' ')
                            + numberOfContactsNotUpdated);
        } catch (Exception e) {
            // Any other failure, including a failed log setup or query, goes to the handler and is
            // not propagated to the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
            // end() runs whether or not processing failed, and it has its own try so an error
            // there does not replace the earlier one.
            try {
                if (log != null) {
                    log.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private static String getDatabaseErrorCode(String msg) {
        // Returns the text before the first colon. For example, "E123: row locked" gives "E123".
        return msg.substring(0, msg.indexOf(':'));
    }

    private String getMessageHeaderForContactCloseProcess() {
        return ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCallNumber"), 16, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCustomer"), 30, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsDepartment"), 30, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsStatus"), 10, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsResolution"), 20, ' ');
    }

    /**
     * This method is used to retrieve all licensed menu items(dialogs) according to the last menu items used
     * from the current user
     *
     * @param userGroupID
     * @param plantID
     * @param lastUsedDialogCodes Last dialog codes used from current user
     * @param lastUsedMenuItems   Last menu items ids used from current user
     * @return List with all licensed menu items, filtered by last used menu items from current user
     * @throws ServerArchipelException
     */
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID,
                                                                List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems)
            throws ServerArchipelException {
        List<MenuItem> menuItems = new ArrayList<>();

        // An empty code list returns before any menu lookup or language resolution.
        if (lastUsedDialogCodes.isEmpty()) {
            return menuItems;
        }
        Language lang = getDescriptionLanguage();

        List<String> lastMenuItemsDesc = pdMenu.getMenuDescriptionForMenuItem(lastUsedMenuItems, lang.getID());

        ArrayList<Menu> items = pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);

        Map<String, MenuItem> menuItemsForDialogCodes = new HashMap<>();
        Map<String, MenuItem> menuItemsForDialogCodesDifferentMenu = new HashMap<>();
        for (Menu m : items) {
            for (MenuGroup mg : m.getMenuGroups()) {
                for (MenuItem mi : mg.getMenuItems()) {
                    String dialogCode = mi.getDialogs().getCode();
                    if (lastUsedDialogCodes.contains(dialogCode)) {
                        // A menu item whose parent menu description is among the recently used
                        // menu descriptions always wins, and a later match overwrites an earlier
                        // one. Otherwise only the first item found in any other menu is kept as a
                        // fallback for that dialog code.
                        if (lastMenuItemsDesc.contains(m.getDescription(lang).getDescription())) {
                            menuItemsForDialogCodes.put(dialogCode, mi);
                        } else if (!menuItemsForDialogCodesDifferentMenu.containsKey(dialogCode)) {
                            menuItemsForDialogCodesDifferentMenu.put(dialogCode, mi);
                        }
                    }
                }
            }
        }
        // The result follows the order of lastUsedDialogCodes. Codes with no licensed menu item
        // for this user group and plant are dropped, and a code listed twice yields the same item
        // twice.
        lastUsedDialogCodes.forEach(code -> {
            if (menuItemsForDialogCodes.containsKey(code)) {
                menuItems.add(menuItemsForDialogCodes.get(code));
            } else if (menuItemsForDialogCodesDifferentMenu.containsKey(code)) {
                menuItems.add(menuItemsForDialogCodesDifferentMenu.get(code));
            }
        });

        return menuItems;
    }

    /**
     * This method is used in getAllLicensedMenuItemsForDialogCodes method to retrieve the description language
     *
     * @return the description language
     */
    private Language getDescriptionLanguage() {
        Language userLanguage = getSession().getCurrentLanguageForMenu();
        Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();

        // Fallback order is the menu language, then the session language, then the server session
        // language.
        if (userLanguage == null) {
            userLanguage = getSession().getCurrentLanguage();
        }
        if (userLanguage == null) {
            userLanguage = laundryLanguage;
        }

        return userLanguage;
    }

    /**
     * This method is used to check if the switchboard dialog is accessed in read only mode or not
     *
     * @param customerID
     * @param filteredByBusinessUnit
     * @return true or false depending on whether the dialog is accessed in read only mode or not
     * @throws ServerArchipelException
     */
    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit)
            throws ServerArchipelException {
        boolean existCustomerBUDefPerBUUserGroup = false;
        // When filtering by business unit is on, this always returns false, so the dialog is never
        // read-only.
        if (!filteredByBusinessUnit) {
            // check if there are business units defined for the customer per user group
            existCustomerBUDefPerBUUserGroup = pdCustomer.existsCustomersForBUPerUserGroup(customerID);
        } else {
            // Setting this to true makes the method return false, meaning editable.
            existCustomerBUDefPerBUUserGroup = true;
        }
        return !existCustomerBUDefPerBUUserGroup;
    }

    /**
     * This method is used to check if a dialog is accessible from current user group
     *
     * @param dialogCode
     * @param customerID
     * @return true or false depending on whether the dialog is accessible from the current user group or not
     * @throws ServerArchipelException
     */
    public boolean isDialogAccessibleForUserGroup(String dialogCode, long customerID) throws ServerArchipelException {
        long processingPlantID = getProcessingPlantForCustomer(customerID);

        // check if dialog exists in users user groups menu
        List<Long> menuItemsIDs = pdMenu.getMenuItemsIDsIfDialogDefinedForUserGroup(
                getSession().getSysUserProfile().getUserGroup().getID(), dialogCode, processingPlantID);

        if (menuItemsIDs != null && !menuItemsIDs.isEmpty()) {
            // If any matching menu item is read-only for the group, the dialog counts as not
            // accessible, even if another item is writable.
            for (Long l : menuItemsIDs) {
                long menuItemID = l;
                // check if menu item is readonly
                boolean isROnly = pdMenuItem.isMenuItemReadOnly(getSession().getSysUserProfile().getUserGroup().getID(),
                        menuItemID);
                if (isROnly) {
                    return false; // dialog exists as readonly
                }
            }
            return true; // dialog exists
        }
        return false; // dialog not in users menu
    }

    /**
     * This method is used to get the processing plant for a customer
     *
     * @param customerID
     * @return the processing plant ID
     * @throws ServerArchipelException
     */
    private long getProcessingPlantForCustomer(long customerID) throws ServerArchipelException {
        long processingPlantID = -1;
        // -1 means no customer, so the session's current plant is used. A customer without a
        // processing business unit leaves the result at -1.
        if (customerID != -1) {
            // get the processing business unit of customer
            BusinessUnit procBu = pdCustomerActivities.getProcessingBUForCustomer(customerID, false);
            if (procBu != null) {
                // get plant for business unit
                processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(procBu.getID());
            }
        } else {
            processingPlantID = getSession().getCurrentPlantID();
        }
        return processingPlantID;
    }

    /**
     * This method is used to get the Abs Log Process Job Lines of the first Log Process Job Part
     *
     * @param id of the AbsLogProcessJob
     * @return the list of AbsLogProcessJobLines
     * @throws ServerArchipelException
     */
    public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long id) throws ServerArchipelException {
        ArrayList<AbsLogProcessJobPart> absLogProcessJobPartList = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(id);

        // Only the first loaded part is used. No parts yields an empty list, not null.
        AbsLogProcessJobPart absLogProcessJobPart = absLogProcessJobPartList.isEmpty() ? null
                : absLogProcessJobPartList.get(0);

        return absLogProcessJobPart != null ? absLogProcessJobPart.getAllAbsLogProcessJobLines()
                : Collections.emptyList();
    }

    /**
     * Checks that the email info in system settings needed for the Teleservices Export is present and valid
     *
     * @throws ServerArchipelException
     */
    public void validateEmailsForTelesevicesExport() throws ServerArchipelException {

        ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res",
                ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));

        // 1. Check that we have an email address to send the message TO
        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
        // The checks run in order, and the first missing or invalid setting throws with a message
        // naming it.
        if (toEmailAddress == null || "".equals(toEmailAddress.trim())) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgMissingEmail"), "ORACLETSEMAILADDRESS"));
        }
        // sanity check the email address
        boolean isValid = ABSStringUtils.isValidEmail(toEmailAddress);
        if (!isValid) {
            throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmail"), toEmailAddress));
        }

        // 2. Check that we have an email address to send the messages FROM
        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");
        if (fromEmailAddress == null || "".equals(fromEmailAddress.trim())) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgMissingEmailFrom"), "CUSTOMERSERVICEEMAIL"));
        }
        // sanity check the email address
        boolean isValid1 = ABSStringUtils.isValidEmail(fromEmailAddress);
        if (!isValid1) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgInvalidEmailFrom"), fromEmailAddress));
        }

        // 3. Check that email settings are all valid.
        ABSEmailUtil absEmailUtil = getBean(ABSEmailUtil.class);
        try {
            DTOEmail dtoEmail = new DTOEmail();
            absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
        } catch (Exception e) {
            // Any failure in the settings check is rewrapped with the localized setup error plus
            // the original message.
            throw new ServerArchipelException(resP.getString("msgErrorEmailSetup") + " " + e.getMessage(), e);
        }
    }

    /**
     * Prepares the {@link MailSender} from the email system settings, for sending the Teleservices Export emails
     *
     * @return the prepared MailSender
     * @throws ServerArchipelException
     */
    public MailSender buildMailSender() throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        // to be able to send email we need to pass some system settings to instance of class MailSender
        DTOEmail dtoEmail = new DTOEmail();
        // This call fills dtoEmail from the system settings. It must come before the reads below,
        // which take every SMTP value from it.
        absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);

        MailSender mailSender = dtoEmail.getMailSender();

        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
        return mailSender;
    }

    /**
     * Sends the email for an individual Teleservices Export record.
     *
     * @param mailSender       MailSender that will be used to send the email
     * @param tsExport         Teleservices Export
     * @param toEmailAddress   Email address to send to
     * @param fromEmailAddress Email address from
     * @throws ServerArchipelException
     * @throws SendEmailException
     */
    public void sendEmailForTelesevicesExport(MailSender mailSender, TeleservicesExport tsExport, String toEmailAddress,
                                              String fromEmailAddress) throws ServerArchipelException, SendEmailException {

        ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res",
                ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));

        // sanity check of the MailSender
        if (mailSender == null) {
            throw new ServerArchipelException(resP.getString("msgNullEmailSender"));
        }
        // This placeholder is used when the contact has no ContactTeleservices.
        String subject = "Email Subject missing from ContactTeleservices";
        if (tsExport.getContact().getContactTeleservices() != null) {
            subject = tsExport.getContact().getContactTeleservices().getSubjectEmail();
        }
        String body = tsExport.buildEmailBody();
        mailSender.sendEmail(toEmailAddress, fromEmailAddress, subject, body);
    }

    /**
     * Changes the status and the email sent timestamp on an individual Teleservices Export record
     *
     * @param tsExport       TeleservicesExport
     * @param newStatusID    the new status
     * @throws ServerArchipelException
     */
    public void updateTeleservicesRecord(TeleservicesExport tsExport, int newStatusID) throws ServerArchipelException {
        // The record is reloaded first, so the store writes the current values with only the
        // status and the sent time changed.
        pdTeleservicesExport.loadInfo(tsExport);
        tsExport.setStatus(newStatusID);
        tsExport.setEmailSentTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdTeleservicesExport.storeInfo(tsExport);
    }

    /**
     * Deletes old empty compressed images, then gets a batch of garment images that need to be compressed,
     * creates an empty compressed image for each of them and compresses them
     *
     * @throws ServerArchipelException
     */
    public void compressImages() throws ServerArchipelException {

        ImageProcessor imageProcessor = getBean(ImageProcessor.class);
        // Old empty compressed images are removed before this batch creates new empty ones.
        imageProcessor.deleteOldEmptyCompressedImages();

        // get batch
        int batchSize = 10;
        // At most 10 images are handled per call.
        List<CompressedImage> imagesToCompress = pdCompressedImage.getImagesToCompress(batchSize);
        // A null or empty batch is logged and skipped, so nothing is created.
        if (imagesToCompress == null || imagesToCompress.isEmpty()) {
            logger.info("No images found to compress!");
            return;
        }

        // Empty compressed image records are created before compressing.
        imageProcessor.createEmptyCompressedImages(imagesToCompress);
        imageProcessor.compressImages(imagesToCompress);
    }

    /**
     * Logs the current web service request and its result
     *
     * @param httpStatus     http status code
     * @param resultBody     data object
     * @param customerNumber customer number
     * @param errorCode      optional: error code
     * @param username       web user
     */
    public void logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username) {
        HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();
        Timestamp requestTimestamp = Timestamp.valueOf(LocalDateTime.now());
        String transactionType = servletRequest.getMethod();
        String function = servletRequest.getRequestURI();
        // The query string is appended after "&".
        String fullUrl = servletRequest.getRequestURL().toString() + "&" + servletRequest.getQueryString();

        LogRequestDTO logRequestDTO = new LogRequestDTO(requestTimestamp, transactionType, fullUrl, function,
                httpStatus, getValue(resultBody));
        logRequestDTO.setCustomerNumber(customerNumber);
        logRequestDTO.setErrorCode(errorCode);
        logRequestDTO.setWebuser(username);
        try {
            // A failed log write is only logged, so the web service response is not affected.
            logRequest(logRequestDTO);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not log Web Service request");
        }

    }

    /**
     * Log the request information and response.
     *
     * @param logRequestDTO the request log data.
     * @throws ServerArchipelException if logging failed
     */
    public void logRequest(LogRequestDTO logRequestDTO) throws ServerArchipelException {
        RestWebServiceLog wsl = new RestWebServiceLog();
        wsl.setRequestTimestamp(logRequestDTO.getRequestTimestamp());
        // Stored fields are cut to fixed lengths: type 15, function 40, user 20, code 20, message
        // 1000.
        wsl.setTransactionType(ABSStringUtils.truncate(logRequestDTO.getTransactionType(), 15));
        wsl.setFunction(ABSStringUtils.truncate(logRequestDTO.getFunction(), 40));
        // Without an explicit web user, the name of the current session's user is logged.
        wsl.setWebUser(ABSStringUtils.truncate(logRequestDTO.getWebuser() != null ? logRequestDTO.getWebuser() : ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
        wsl.setData(logRequestDTO.getResultBody() != null ? new StringBuilder(logRequestDTO.getResultBody()) : null);
        wsl.setReturnCode(String.valueOf(logRequestDTO.getHttpStatus()));
        wsl.setCode(ABSStringUtils.truncate(logRequestDTO.getErrorCode(), 20));
        // The application is derived from the function after truncation to 40 characters, the same
        // text that is stored.
        wsl.setApplication(ABSRestUtils.getApplicationFromURI(ABSStringUtils.truncate(logRequestDTO.getFunction(), 40)));
        // The customer is set only when a customer number was given.
        if (logRequestDTO.getCustomerNumber() != null) {
            wsl.setCustomer(logRequestDTO.getCustomerNumber());
        }
        wsl.setMessage(ABSStringUtils.truncate(logRequestDTO.getFullUrl(), 1000));
        pdWebServiceLog.create(wsl);
    }

    /**
     * Returns the text of the result; objects without an own toString are rendered by reflection.
     */
    private static String getValue(Object result) {
        if (result != null) {
            // Object's default toString ends with "@" plus the hex hash code (hash 255 gives
            // "...@ff"). A match means the class has no toString of its own, so its fields are
            // rendered by reflection instead.
            if (result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))) {
                return ReflectionToStringBuilder.toString(result);
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Fill the peripheral agents for the specified workstation.
     *
     * @param workstation the workstation.
     * @throws ServerArchipelException if fetching from database failed.
     */
    public void fillPeripheralAgentsForWorkstation(WorkstationResource workstation) throws ServerArchipelException {
        workstation.setPeripheralAgents(pdPeripheralAgent.getPeripheralAgentsForWorkstation(workstation.getId()));
        // Device lists are filled per agent after the agents are loaded for the workstation.
        workstation.getPeripheralAgents().stream().forEach(this::fillPeripheralDevicesForPeripheralAgent);
    }

    /**
     * Each device type is loaded in its own try, so a failed serial, TCP or UHF lookup is logged
     * and the other types are still filled.
     */
    private void fillPeripheralDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        // for each peripheral agent set:
        setSerialDevicesForPeripheralAgent(peripheralAgent);
        setTCPDevicesForPeripheralAgent(peripheralAgent);
        setUHFDevicesForPeripheralAgent(peripheralAgent);
    }

    private void setSerialDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setSerialDevices(
                    pdPeripheralAgent.getSerialDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setTCPDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setTcpDevices(
                    pdPeripheralAgent.getTcpDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setUHFDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setUhfDevices(
                    pdPeripheralAgent.getUhfDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    /**
     * @return the application server host name
     */
    public String getApplicationServerHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("", e);
            // An unknown host gives an empty string instead of an exception.
            return "";
        }
    }
}
