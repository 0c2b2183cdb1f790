/*
 * Queues web portal e-mails through MessageService. For internet orders, web orders and work
 * orders it generates a report file for the web user, creates a message with an e-mail to that
 * user and the report as attachment 1, and links the documents to the message. Change password
 * mails reuse the configured settings for document type 4, with the body replaced by the password
 * text. Each report method loads the user, language and plant first, and throws
 * ServerArchipelException when no report file path comes back.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.WebOrder;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageEmail;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageWebPortalService extends GenericService {

    private PDMessage pdMessage;
    private PDMessageEmail pdMessageEmail;
    private PDWEBUser pdWEBUser;
        private PDLanguage pdLanguage;
        private PDPlant pdPlant;
        private GenerateReportService generateReportService;
        private MessageService messageService;

        
        /**
         * The e-mail uses document type 10, and all order IDs are linked in one batch call. A null
         * or blank report path throws msgNoWebOrders and creates no message.
         */
        public void fillMessageDetailsForInternetOrder(Customer customer, ArrayList<InternetOrder> internetOrders, long webUserID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
        WEBUser wu = new WEBUser(webUserID);
        // Loaded before report generation, which receives wu.
        loadWebUserLanguage(wu);
        String attachement = generateReportService.generateReportForInternetOrder(customer, internetOrders, reportWebOrderInfo, wu);
        if (attachement != null && !"".equalsIgnoreCase(attachement.trim())) {
            Message message = messageService.createMessage("StockCountOrderWeb", 1);
            messageService.createMessageEmail(message, wu.getEmailAddress(), 10);
            //add attachement
            messageService.createMessageAttachements(message, new File(attachement), 1);

            List<Long> orderIDs = internetOrders.stream().map(order -> order.getID()).collect(Collectors.toList());
            pdMessage.createDocumentMessageLinksInBatch(orderIDs, message.getID(), "INTERNETORDERMESSAGE");
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("msgNoWebOrders"));
        }
    }
    
        /**
         * Stores the e-mail row directly rather than through createMessageEmail, because the body
         * must be replaced first. Always returns 0.
         */
        public int fillMessageDetailsForWebChangePassword(String toEMail, String password) throws ServerArchipelException {
        Message message = messageService.createMessage("ChangePasswordWeb", 1);

        EmailSetting emailSetting = messageService.getEmailSetting(4);
        MessageEmail messageEmail = messageService.buildMessageEmail(message, toEMail, emailSetting);
        // overwrite the message body with the password text
        messageEmail.setMessage(emailSetting.getBodyForPassword(password));

        pdMessageEmail.create(messageEmail);
        return 0;
    }
    
        /**
         * Same flow as the internet order method, except that the web session ID is passed to
         * report generation and the orders are linked as WEBORDERMESSAGE.
         */
        public void fillMessageDetailsForWebOrder(Customer customer, ArrayList<WebOrder> webOrders, long webUserID, String webSessionID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
        WEBUser wu = new WEBUser(webUserID);
        loadWebUserLanguage(wu);
        String attachment = generateReportService.generateReportForWebOrder(customer, webOrders, webSessionID, wu, reportWebOrderInfo);

        if (attachment != null && !"".equalsIgnoreCase(attachment.trim())) {
            Message message = messageService.createMessage("OrderWeb", 1);
            //  fill message email
            messageService.createMessageEmail(message, wu.getEmailAddress(), 10);
            // add attachement
            messageService.createMessageAttachements(message, new File(attachment), 1);
            // link message with all web orders
            List<Long> orderIDs = webOrders.stream().map(order -> order.getID()).collect(Collectors.toList());
            pdMessage.createDocumentMessageLinksInBatch(orderIDs, message.getID(), "WEBORDERMESSAGE");
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("msgNoWebOrders"));
        }
    }
    
        /**
         * Uses document type 5 and links only the first work order to the message, even when the
         * list holds several.
         */
        public void fillMessageDetailsForWebWO(List<WorkOrder> workOrders, long webUserID) throws ServerArchipelException {
        WEBUser wu = new WEBUser(webUserID);
        loadWebUserLanguage(wu);
        String filePathToBeSent = generateReportService.generateWORequestReport(workOrders, wu);
        // This check runs before the try block, so this exception reaches the caller. Failures
        // after it are logged and passed on to the caller.
        if (filePathToBeSent == null || filePathToBeSent.trim().isEmpty()) {
            throw new ServerArchipelException("No workorders to be send!");
        }
        try {
            // create message
            Message message = messageService.createMessage("WorkOrderViaWeb", 1);
            //  fill message email
            messageService.createMessageEmail(message, wu.getEmailAddress(), 5);
            // add attachement
            messageService.createMessageAttachements(message, new File(filePathToBeSent), 1);
            // link message with work order
            pdMessage.createDocumentMessageLink(workOrders.get(0).getID(), message.getID(), "WORKORDERMESSAGE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            // A ServerArchipelException is rethrown unchanged; any other exception is wrapped,
            // with the text "null" when it has no message.
            if (e instanceof ServerArchipelException) {
                throw (ServerArchipelException) e;
            }
            throw new ServerArchipelException(String.valueOf(e.getMessage()));
        }
    }
    
        /**
         * The user is loaded first because its language and plant objects are reached through it.
         * When the user's language does not translate descriptions, the plant's language is loaded
         * as well.
         */
        private void loadWebUserLanguage(WEBUser wu) throws ServerArchipelException {
        pdWEBUser.loadInfo(wu);
        pdLanguage.loadInfo(wu.getLanguage());
        pdPlant.loadInfo(wu.getPlant());
        if (!wu.getLanguage().isTranslateDescription()) {
            pdLanguage.loadInfo(wu.getPlant().getLanguage());
        }
    }
}
