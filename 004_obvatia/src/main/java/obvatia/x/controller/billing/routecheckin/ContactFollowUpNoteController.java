/*
 * Backs the dialog that adds a follow-up note to a route check-in contact and can change the
 * contact's status in the same step. On creation it loads the contact chosen in the contacts list,
 * copies the CONTACTSTATUSES and CONTACTUPDATEDURINGRCI settings to the form and reads the user's
 * review and close rights. getAvailableStatusList builds the status choices from the current
 * status, those settings and those rights, and resets the selection to the default status.
 * Approving stamps the contact with the chosen status and the acting user. It refuses to keep
 * Completed without the default resolution, and sends the contact and the new note to the contact
 * manager together.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.routecheckin.ContactFollowUpNoteForm;
import obvatia.x.model.billing.routecheckin.ContactStatus;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

@Named
@ViewScoped
public class ContactFollowUpNoteController extends AbstractController<ContactsTableObject, ContactFollowUpNoteForm>{  
          
    @Inject
    ContactFollowUpNoteForm form;
    /**
     * System setting values read once at creation; both stay 0 when reading fails.
     */
    private int ssContactStatuses;
    private int ssContactUpdateDuringRCI;

    /**
     * Transient, so it is null after the view is restored from serialized state;
     * getAvailableStatusList loads it lazily before any fill method uses it.
     */
    private transient ABSResourceBundle res;
        
    @PostConstruct
    public void postConstruct (){
        super.init();           
        form.init();
        loadCurrentContact();
        initSystemSettings();
        // Rights come from the user's group and decide whether the Reviewed and Closed options
        // appear.
        loadCurrentSystemUserRights();
    }
    
    private void initSystemSettings(){
        try {                                                                               
            ssContactStatuses = Utils.getProxy().getIntegerSettingValue("CONTACTSTATUSES");
            ssContactUpdateDuringRCI = Utils.getProxy().getIntegerSettingValue("CONTACTUPDATEDURINGRCI");
            form.setSsContactStatuses(ssContactStatuses);
            form.setSsContactUpdateDuringRCI(ssContactUpdateDuringRCI);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }
    
    private void loadCurrentContact() {        
        // Reads the row selected in the contacts list; if the detail fetch fails, the row's own
        // contact is used.
        ContactsTableObject ctObj = (ContactsTableObject) conversationBean.get( ContactsForm.class, "currentObject" ); 
        Contact ct = ctObj.getCt();   
        
        try {
            ct = Utils.getProxy().getContactMgr().getContactDetailsForRouteCheckIn(ct.getID());                   
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
        form.setContact(ct);
        form.setCurrentObject(ctObj);
    }   
    
    private void loadCurrentSystemUserRights(){
        UserGroup userGroup = Utils.getProxy().getSysUserProfile().getUserGroup();
        form.setHasReviewPermissions(userGroup.isAllowContactMgrReview());
        form.setHasClosePermissions(userGroup.isAllowContactMgrClose());
    }

    @Override
    public ContactFollowUpNoteForm getForm() {
        return form;
    }

    @Override
    public void setForm(ContactFollowUpNoteForm form) {
        this.form = form;
    }    
    
    public List<ContactStatus> getAvailableStatusList(){
        // Each call resets the selection to the form's default status, so the choice starts from
        // that value whenever the list is rebuilt.
        form.setNewDefaultStatus(form.getDefaultStatus());
        
        if (res == null) {
            res = ABSResourceBundle.getBundle("WebClientX_RouteCheckIn_Res");
        }
        List<ContactStatus> contactStatusList = new ArrayList<>();
        
        // status options are only offered when status control is turned on
        if (Utils.getProxy().getIntegerSettingValue("CONTACTSTATUSCONTROL") == 1) {
            // Status codes as labelled below: 1 New, 3 In Progress, 4 Complete, 5 Reviewed, 6
            // Closed. Any other status, such as 2, yields an empty list.
            switch(form.getContact().getStatus()){
                                
                case 1: 
                    fillOptionsForStatusNew(contactStatusList);                
                    break;
                case 3:
                    fillOptionsForStatusInProgress(contactStatusList);  
                    break;
                case 4:
                    fillOptionsForStatusCompleted(contactStatusList);  
                    break;
                case 5:
                    fillOptionsForStatusReviewed(contactStatusList);  
                    break;
                default: 
                    break;
            }
        }        
        return contactStatusList;
    }
    
    private void fillOptionsForStatusNew(List<ContactStatus> contactStatusList){
        // New is offered only while CONTACTUPDATEDURINGRCI is 0 and CONTACTSTATUSES is 0 or 1; In
        // Progress is always offered. For example, CONTACTUPDATEDURINGRCI 1 gives just In
        // Progress.
        if ((ssContactUpdateDuringRCI == 0) && (ssContactStatuses == 1) || 
            (ssContactUpdateDuringRCI == 0) && (ssContactStatuses == 0)) {
            contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblNew"), 1));
        }        
        
        contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblInProgress"), 3));
    }
    
    private void fillOptionsForStatusInProgress(List<ContactStatus> contactStatusList){
        contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblInProgress"), 3));
        
        // With CONTACTSTATUSES 1 the next step is Complete; with 0 it is Closed, whether
        // CONTACTUPDATEDURINGRCI is 0 or 1. Other setting values leave only In Progress.
        if ((ssContactUpdateDuringRCI == 1) && (ssContactStatuses == 1) ||
            (ssContactUpdateDuringRCI == 0) && (ssContactStatuses == 1)) {
            contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblComplete"), 4));
        } else if ((ssContactUpdateDuringRCI == 0) && (ssContactStatuses == 0) ||
                   (ssContactUpdateDuringRCI == 1) && (ssContactStatuses == 0)) {
            contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblClosed"), 6));
        }                
    }
    
    private void fillOptionsForStatusCompleted(List<ContactStatus> contactStatusList){
        // With both settings at 1: In Progress, plus Reviewed for reviewers or Complete for
        // others. With updates off and statuses on: Complete, plus Reviewed for reviewers. With
        // CONTACTSTATUSES 0 the list stays empty.
        if (ssContactUpdateDuringRCI == 1 && ssContactStatuses == 1) {
            contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblInProgress"), 3));
            if (form.isHasReviewPermissions()) {
                contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblReviewed"), 5));
            } else { // current user has no permission to review contact
                contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblComplete"), 4));
            }
        } else if (ssContactUpdateDuringRCI == 0 && ssContactStatuses == 1) {
            contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblComplete"), 4));
            if (form.isHasReviewPermissions()) { // current user has rights to review contact   
                contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblReviewed"), 5));
            } 
        }
    }
    
    private void fillOptionsForStatusReviewed(List<ContactStatus> contactStatusList){
        // only for users with rights to close contact
        if (form.isHasClosePermissions()) { 
            // CONTACTSTATUSES must be 1, and CONTACTUPDATEDURINGRCI may be 0 or 1.
            if ((ssContactUpdateDuringRCI == 1 && ssContactStatuses == 1) || 
                (ssContactUpdateDuringRCI == 0 && ssContactStatuses == 1)) {
                contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblReviewed"), 5));
                contactStatusList.add(new ContactStatus(res.getString("contactDetails.popup.lblClosed"), 6));
            } 
        } 
    }
                  
    public String approveAction() {        
        return approveRejectAction(true);
    }

    public String rejectAction() {
        return approveRejectAction(false);
    }
    
    public String approveRejectAction(boolean approve) {       
        if (approve) {
            // getContactForUpdate changes the form's contact in place, so the check below sees the
            // updated status and resolution through either reference.
            Contact contactForUpdate = getContactForUpdate();
            
            // It is prohibited to keep  “Completed” status in cases:
            // * there are no Resolution;
            // * current Resolution /if populated/ is NOT default one
            boolean hasNoDefaultContactResolutionForStatusCompleted = ssContactStatuses == 1 && 
                                                                      (contactForUpdate.getStatus() == 4 ||
                                                                      (contactForUpdate.getStatus() == 0 && form.getNewDefaultStatus() == 4)) && 
                                                                      (form.getContact().getContactResolution() == null ||
                                                                      (form.getContact().getContactResolution() != null &&
                                                                      form.getContact().getContactResolution().isDefaultResolution() == false));
            // Status 0 from getContactForUpdate means the chosen status equals the current one, so
            // keeping Completed is status 0 with a selected status of 4. For example, a Completed
            // contact with a non-default resolution that is left at Completed fails here. Choosing
            // Completed from another status first gets the default resolution in
            // getContactForUpdate, so it passes unless that fetch failed.
            if (hasNoDefaultContactResolutionForStatusCompleted) {
                Utils.addGeneralErrorMessage("WebClientX_RouteCheckIn_Res", "contactDetails.popup.AddNewFollowUpNote.Save");
                // Flags the JSF request as failed validation, discards the typed note and, by
                // returning null, stays on the current view.
                FacesContext.getCurrentInstance().validationFailed();       
                form.setNewFollowUpNote("");
                return null;
            }
            
            try {                           
                // The status change and the new note are handed over in one call; a server error
                // is reported and the page still redirects.
                Utils.getProxy().getContactMgr().processAddFollowUpNoteInRouteCheckIn(contactForUpdate, getNewContactFollowUpNoteObj());             
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handleException(ex.getMessage(), ex);
            }
        }       
        // Both outcomes clear the note text before redirecting back to the contact details page.
        form.setNewFollowUpNote("");
        return WebXPage.ROUTE_CHECK_IN_CONTACT_DETAILS.getNameRedirect();
    }
    
    private Contact getContactForUpdate(){
        Contact c = form.getContact();
        // Picking the status the contact already has stores 0, which approveRejectAction reads as
        // status unchanged, so none of the stamping blocks below run.
        if (c.getStatus() == form.getNewDefaultStatus()) {
            c.setStatus(0);
        } else {
            c.setStatus(form.getNewDefaultStatus());
        }
        
        SysUserProfile sysUserProfile = Utils.getProxy().getSysUserProfile();
        // Each new status records the acting user, user name and current time in its own fields: 3
        // in-progress, 4 completed, 5 reviewed, 6 closed.
        if (c.getStatus() == 3) {           
            c.setInProgressByUser(sysUserProfile);
            c.setInProgressByUserName(sysUserProfile.getName());
            c.setInProgressDate(new java.sql.Timestamp(System.currentTimeMillis()));
        }
        if (c.getStatus() == 4) {
            // apply default contact resolution
            if ((c.getContactResolution() == null )|| 
                (c.getContactResolution() != null && c.getContactResolution().isDefaultResolution() == false)) {
                try {   
                    ContactResolution defaultContactResolution = Utils.getProxy().getContactMgr().getDefaultContactResolution();
                    c.setContactResolution(defaultContactResolution);
                } catch (ServerArchipelException ex) {
                    ExceptionHandler.handleException(ex.getMessage(), ex);
                }
            }            
            c.setCompletedByUser(sysUserProfile);
            c.setCompletedByUserName(sysUserProfile.getName());
            c.setCompletedDate(new java.sql.Timestamp(System.currentTimeMillis()));
        }           
        if (c.getStatus() == 5) {
            c.setReviewedByUser(sysUserProfile);
            c.setReviewedByUserName(sysUserProfile.getName());
            c.setReviewedDate(new java.sql.Timestamp(System.currentTimeMillis()));
        }
        if (c.getStatus() == 6) {
            c.setClosedByUser(sysUserProfile);
            c.setClosedByUserName(sysUserProfile.getName());
            c.setCloseDate(new java.sql.Timestamp(System.currentTimeMillis()));
        }            
        // The acting user and time are set on every update, whether or not the status changed.
        c.setSystemUserID(sysUserProfile.getID());     
        c.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        
        return c;
    }
    
    private ContactFollowUpNote getNewContactFollowUpNoteObj(){
        SysUserProfile sysUserProfile = Utils.getProxy().getSysUserProfile();
        ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();
        contactFollowUpNote.setDbFlag('I');
        contactFollowUpNote.setContact(form.getContact());
        // Creation and last timestamps come from separate clock reads; the details view compares
        // them by seconds, so such a note normally shows no last-modified time.
        contactFollowUpNote.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        contactFollowUpNote.setCreatedByUserName(sysUserProfile.getName());
        contactFollowUpNote.setCreatedByUserFullName(sysUserProfile.getFullName());
        contactFollowUpNote.setCreatedByUserID(sysUserProfile.getID());
        // The note text is trimmed, so the form must hold non-null text here.
        contactFollowUpNote.setNote(form.getNewFollowUpNote().trim());
        contactFollowUpNote.setSystemUserName(sysUserProfile.getName());
        contactFollowUpNote.setSystemUserID(sysUserProfile.getID());    
        contactFollowUpNote.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        return contactFollowUpNote;
    }
    
}
