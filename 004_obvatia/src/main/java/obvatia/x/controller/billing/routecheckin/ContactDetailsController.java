/*
 * Backs the route check-in contact details view. On creation it takes the contact chosen in the
 * contacts list from the conversation bean and refetches its details and notes/dates summary from
 * the contact manager. It then reads two system settings and builds the follow-up user list for
 * the current business unit. The page edits who follows up (the route or one user) and when;
 * approving writes those fields through the contact manager and moves to the next contact in the
 * form, or redirects back to this page. Other methods supply the page's flags, priority text,
 * follow-up date pattern and follow-up notes rendered as escaped HTML, while setValuesChanged
 * tracks unsaved edits.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContactDetailsForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;
import obvatia.x.util.UtilsLocale;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.primefaces.PrimeFaces;

@Named
@ViewScoped
public class ContactDetailsController extends AbstractController<ContactsTableObject, ContactDetailsForm>{  
          
    @Inject
    ContactDetailsForm form;
    
    /**
     * Values of the CONTACTSTATUSES and CONTACTFOLLOWUPTIME system settings, read once in
     * initSystemSettings; both stay 0 if reading fails.
     */
    private int ssContactStatuses; 
    private int ssContactFollowUpTime;  
    /**
     * Set only by setValuesChanged and never reset in this class; isSaveCancelEnabled reads it.
     */
    private boolean valuesChanged;
    
    @PostConstruct
    public void postConstruct (){
        // Order matters: the contact is loaded first, and the follow-up user list must be loaded
        // before setFollowUpByUserComboList matches the form's selected user against it.
        super.init();        
        loadCurrentContact();
        form.init();
        initSystemSettings();
        loadFollowUpByUserComboList();
        setFollowUpByUserComboList();
    }

    @Override
    public ContactDetailsForm getForm() {
        return form;
    }

    @Override
    public void setForm(ContactDetailsForm form) {
        this.form = form;
    }                 

    /**
     * Validates the follow-up assignment first; returning null keeps the user on the page with the
     * error message shown.
     */
    public String approveAction() {
        if (hasErrors()) {
            return null;
        }    
        
        return approveRejectAction(true);
    }
    
    private boolean hasErrors() {
        boolean hasErros = false;
        
        // A follow-up must go either to the route or to a specific user; with neither set,
        // approval is refused.
        if (!form.isFollowUpByRoute() && (form.getFollowUpByUser() == null)) {
            hasErros = true;
            Utils.addErrorMessage("WebClientX_General_Res", "contact.detail.not.valid.FollowUpBy", null);
        }
        
        return hasErros;
    }

    public String rejectAction() {
        return approveRejectAction(false);
    }

    /**
     * Reject saves nothing and only moves on. Approve copies the follow-up date, route flag and
     * user onto the contact and persists them; a server error is reported, but navigation still
     * continues. The follow-up date is read without a null check, so approving needs a date on the
     * form.
     */
    public String approveRejectAction(boolean approve) {       
        if (approve) {
            // copy form data to contact
            form.getContact().setFollowUpDate(new java.sql.Timestamp(form.getFollowUpDate().getTime()));
            form.getContact().setFollowUpByRoute(form.isFollowUpByRoute());
            form.getContact().setFollowUpByUser(form.getFollowUpByUser());
            // update data in DB
            try {
                Utils.getProxy().getContactMgr().updateContactSetFollowUpBy(form.getContact());
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handleException(ex.getMessage(), ex);
            }
        }       
        
        // When the form has more contacts to step through, next() gives the outcome for the
        // following one; otherwise the details page is redirected to again.
        if (form.hasNext()) {                   
            return form.next();
        }
        
        return WebXPage.ROUTE_CHECK_IN_CONTACT_DETAILS.getNameRedirect();
    }
    
    /* Gets combo box "List of Users"   */
    private void loadFollowUpByUserComboList() {
        // Stays 0 when the user has no CURRENT_BU preference, which skips the user query and
        // leaves the list empty.
        long currentBusinessUnitID = 0;
        Map<String,SystemUserPreference> settingsMap = new HashMap<>();
        List<SysUserProfile> systemUserList = new ArrayList<>();
        
        try {
            settingsMap = Utils.getProxy().getAuthenticationMgr().getSystemUserPreferences(Utils.getProxy().getSysUserProfile().getID());
            if (settingsMap.get("CURRENT_BU") != null && settingsMap.get("CURRENT_BU").getValue() != null) {
                // The preference is stored as text, so "42" becomes business unit 42; a
                // non-numeric value throws and ends in the catch below.
                currentBusinessUnitID = Long.parseLong(settingsMap.get("CURRENT_BU").getValue()); 
            }

            if (currentBusinessUnitID != 0) {
                SelectionCriteria sc = new SelectionCriteria();                
                // Only active users ("Y") of the current business unit are requested.
                sc.addCondition("active", 1, "Y", 9);                                              
                sc.addCondition("businessunit", 1, currentBusinessUnitID, 9);                                     
                systemUserList = Utils.getProxy().getApplicationAccessMgr().getSystemUsersMinimalInfo(sc);
                // Upper-casing both full names makes the sort case-insensitive, so "adams" comes
                // before "Baker".
                systemUserList = systemUserList.stream().sorted((o1, o2) -> o1.getFullName().toUpperCase().compareTo(
                                                                                o2.getFullName().toUpperCase())).collect(Collectors.toList());
            }       
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }

        // The form's list is replaced only by a non-empty result, so a failed or empty query keeps
        // whatever list the form already holds.
        if (!systemUserList.isEmpty()) {
            form.setSystemUserList(systemUserList);
        }
       
    }        

    /**
     * Swaps the form's selected follow-up user for the list entry with the same ID, so the combo
     * box's selected value is one of its own items; if no entry matches, the selection is left as
     * it was.
     */
    private void setFollowUpByUserComboList() {
        List<SysUserProfile> systemUserList = form.getSystemUserList();
        
        if((systemUserList != null) && (!systemUserList.isEmpty())) {
            Optional<SysUserProfile> selectFollowUpByUser = Optional.empty();
            if(form.getFollowUpByUser() != null ) {
                selectFollowUpByUser = systemUserList.stream()
                        .filter(s -> s.getID() == form.getFollowUpByUser().getID()).findFirst();
            } 

            if(selectFollowUpByUser.isPresent()) {
                form.setFollowUpByUser(selectFollowUpByUser.get());
            }
        }

    }

    private void loadCurrentContact() {        
        // The selected row is shared through the conversation bean under the contacts form's
        // "currentObject" key; a missing entry fails on the next line.
        ContactsTableObject ctObj = (ContactsTableObject) conversationBean.get( ContactsForm.class, "currentObject" ); 
        Contact ct = ctObj.getCt();   
        DTOContactNotesDates dto = null;
        try {
            // If a call fails, the values not yet fetched keep their defaults: the row's own
            // contact and a null notes/dates DTO.
            ct = Utils.getProxy().getContactMgr().getContactDetailsForRouteCheckIn(ct.getID());
            dto = Utils.getProxy().getContactMgr().getDTOContactNotesDates(ct.getID());                        
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
        form.setContact(ct);
        form.setCurrentObject(ctObj);
        form.setContactNotesDatesDTO(dto);
    }       
    
    private void initSystemSettings(){
        try {                                                                               
            ssContactFollowUpTime = Utils.getProxy().getIntegerSettingValue("CONTACTFOLLOWUPTIME");
            ssContactStatuses = Utils.getProxy().getIntegerSettingValue("CONTACTSTATUSES");
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }   
    
    public String goToParentScreen(){
        return WebXPage.ROUTE_CHECK_IN_CONTACTS_TAB.getNameRedirect();
    }    

    @Override
    public String nextPreviousAction(Object selectedObject) {
        return WebXPage.ROUTE_CHECK_IN_CONTACT_DETAILS.getNameRedirect();
    }  
    
    /*  Shows all fields related to Follow up needed section   */
    public boolean showFollowUpNeeded() {        
        // A follow-up date equal to the system maximum date counts as no follow-up, so the section
        // is hidden for it as well as for a null date.
        return ( form.getFollowUpDate() != null )&&
               (ABSDateUtils.compareSQLDates(form.getFollowUpDate(), ABSDateUtils.getABSMaxDate()) != 0 ); 
    }
    
    public boolean showBlocksStopDeparture() {
        return form.getContact().getBlockDepartureOnStop() == 1 ? true : false;       
    }    
    
    public boolean showCheckBeforeRouteStart() {
        return form.getContact().getCheckBeforeRouteStart() == 1 ? true : false;       
    }    
    
    /**
     * Priority 1 is Low and 2 is Medium; every other value, including 0, reads as High.
     */
    public String getPriorityDescription() {
        if (form.getContact().getPriority() == 1) return "Low";
        if (form.getContact().getPriority() == 2) return "Medium";
        return "High";
    }    
    
    // date-time pattern when system setting "CONTACTFOLLOWUPTIME" is on, date-only pattern otherwise
    public String getContactFollowUpDateTimePattern() {
        // The pattern follows the current view root's locale, so the same setting yields a
        // different pattern per user locale.
        Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
        if (ssContactFollowUpTime > 0) {
            return UtilsLocale.getDateTimeFormat(locale).toPattern();            
        }        
        return UtilsLocale.getDateFormat(locale).toPattern();        
    }    
    
    public boolean isSaveCancelEnabled() {
        // Save and cancel become enabled only once a change has been recorded through
        // setValuesChanged in this view.
        if ((valuesChanged == false) && (form.isFollowUpByRoute() == false) && (form.getFollowUpByUser() == null)) {
            return false;
        }
        return valuesChanged;        
    }
    
    public String formatFollowUpNotes() {
        List<ContactFollowUpNote> followUpNotesList = new ArrayList<>();
        
        try {            
            // On a server error the list stays empty and the formatted result is an empty string.
            followUpNotesList = Utils.getProxy().getContactMgr().getContactFollowUpNotes(form.getContact().getID());
        } catch(ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }                        
        
        return formatFollowUpNotes(followUpNotesList);
    }
        
    private String formatFollowUpNotes(List<ContactFollowUpNote> followUpNotesList) {      
        ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");
        StringBuilder formattedString = new StringBuilder();
        
        //sort noteList by time stamp descending        
        Collections.sort(followUpNotesList, (f1, f2) -> ABSDateUtils.compareTimestampsBySeconds(f2.getCreationTimestamp(), 
                                                                                            f1.getCreationTimestamp()));
        for (ContactFollowUpNote note : followUpNotesList) {
            formattedString.append("<b>" + escapeHtml(note.getCreatedByUserFullName()) + "</b>"
                + " -- " + formatLocalDateTimeForGrid(note.getCreationTimestamp().toLocalDateTime()));
            // A note counts as edited only when its last timestamp and creation time differ at
            // second resolution; only then is the last-modified time shown after the author line.
            if (ABSDateUtils.compareTimestampsBySeconds(note.getTimestamp(), note.getCreationTimestamp()) != 0) {
                formattedString.append("&emsp;&emsp;&emsp;(" + res.getString("txtLastModified") + ": <b>" + 
                                            formatLocalDateTimeForGrid(note.getTimestamp().toLocalDateTime()) + "</b>)<br>"); 
            } else {
                formattedString.append("<br>");
            }            
            // Note text is escaped before newlines become <br>, so user input cannot add markup
            // while its line breaks survive. Each note ends with a horizontal rule.
            formattedString.append(escapeHtml(note.getNote().trim()).replace("\n", "<br>") + "<br>");
            String separator = "<hr />";
            formattedString.append(separator);
        }
        
        return formattedString.toString();        
    }
    
    /**
     * Replaces the five HTML-special characters with entities; for example, a<b&"c becomes
     * a&lt;b&amp;&quot;c. String.valueOf turns a null argument into the text "null".
     */
    private static String escapeHtml(String text) {
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private String formatLocalDateTimeForGrid(LocalDateTime ldt) {
        // The stored time is read as being in the server's default zone and shown in the session's
        // "ws_timezone" zone. SHORT_IDS lets that attribute be an abbreviation such as "EST". A
        // null input gives an empty string.
        return ldt == null ? "" : ldt.atZone(ZoneId.systemDefault()).format(
                DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a")
                        .withZone(ZoneId.of((String)Utils.getHttpSessionAttr("ws_timezone"), ZoneId.SHORT_IDS))
                        .withLocale(Locale.getDefault()));
    }
    
    public void openAttachment() {
        try {          
            // Nothing happens when the contact has no attachment; launch errors go to the
            // exception handler.
            if (form.getContact().getAttachment() != null) {
                ABSSystemUtils.launchAssociatedApp(form.getContact().getAttachment());
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }
    
    // true when system setting "CONTACTSTATUSES" is on
    public boolean showDatesBySS() {
        return ssContactStatuses == 1; 
    }
    
    public boolean isFollowUpEditable() {        
        
        // The route control comes from the route check-in form's current object; if that object is
        // not a RouteCheckinTableObject, there is no route and follow-up is not editable.
        Object currentObject = this.getConversationBean().get(RouteCheckInForm.class, "currentObject");
        RouteControl rc = (currentObject instanceof RouteCheckinTableObject) ? 
                ((RouteCheckinTableObject)currentObject).getRc() : null;       
        // Only contacts with a status below 4 qualify. For those, the server is then asked whether
        // the current user is a manager or driver of this route check-in.
        boolean isFollowUpEditable = (form.getContact().getStatus() < 4) && 
                (rc != null);
        
        if(isFollowUpEditable) {
            try {
                isFollowUpEditable = Utils.getProxy().getContactMgr().isRouteCheckInUserManagerOrDriver(
                        rc.getRoute().getID(), rc.getID(), Utils.getProxy().getSysUserProfile().getID());
            } catch (ServerArchipelException ex) {
                // A failed permission check counts as not editable.
                isFollowUpEditable = false;
                ExceptionHandler.handleException(ex.getMessage(), ex);
            }
        }
        
        return isFollowUpEditable;   
    }
    
    public void changeFollowUpByRoute() {
        // Route and user follow-up exclude each other, so choosing the route clears the chosen
        // user.
        if(form.isFollowUpByRoute()) {
            form.setFollowUpByUser(null);
        }
            
        setValuesChanged();
    }
    
    /**
     * Both flags are needed: actionAddFollowUpNote reads the form copy and isSaveCancelEnabled
     * reads the field.
     */
    public void setValuesChanged() {
        form.setValuesChanged(true);
        this.valuesChanged = true;        
    }   
    
    public void actionAddFollowUpNote() {
        if(!hasErrors()) {
            // Unsaved follow-up edits must be saved before a note can be added; otherwise the
            // client-side dialog widget "idFollowUpNote" is opened.
            if(form.isValuesChanged()) {
                Utils.addErrorMessage("WebClientX_General_Res", "contact.detail.must.save", null);
            } else {
                PrimeFaces.current().executeScript("PF('idFollowUpNote').show()");
            }            
        }
    }
    
}
