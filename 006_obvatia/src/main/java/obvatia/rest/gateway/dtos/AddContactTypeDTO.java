/*
 * Holds one contact to add: codes for business unit and category, a department number, priority,
 * notes, an attachment string, a route-list flag, and nested parts for creation, progress,
 * follow-up, closing and contact person. It extends GatewayRequestDTO, so the fields declared
 * there travel with it. The class only stores values, and each getter returns exactly the
 * reference last set. Every field is a reference type, so anything not supplied reads as null.
 */
package obvatia.rest.gateway.dtos;

public class AddContactTypeDTO extends GatewayRequestDTO {

    /**
     * Stored as a plain String; nothing here checks its size or form.
     */
    private String attachment;
    private String businessUnitCode;
    private String contactCategoryCode;
    /**
     * The five nested parts are separate objects held by reference. Any of them may be null, so a
     * caller reading a nested value must check the part first.
     */
    private ContactClosingTypeDTO contactClosing;
    private ContactCreationTypeDTO contactCreation;
    private ContactFollowUpTypeDTO contactFollowUp;
    private ContactInProgressTypeDTO contactInProgress;
    private String contactNotes;
    private ContactContactPersonTypeDTO contactPerson;
    /**
     * A boxed Long, so an absent department reads as null, which differs from department 0.
     */
    private Long departmentNumber;
    /**
     * Priority is free text here; this class enforces no set of allowed values.
     */
    private String priority;
    /**
     * A boxed Boolean with three states: true, false, or null when not given. Unboxing null into a
     * boolean throws NullPointerException.
     */
    private Boolean showOnRouteList;

    public String getAttachment() {

        return attachment;
    } //method closure

    public void setAttachment(final String attachment) {

        this.attachment = attachment;
    } //method closure

    public String getBusinessUnitCode() {

        return businessUnitCode;
    } //method closure

    public void setBusinessUnitCode(final String businessUnitCode) {

        this.businessUnitCode = businessUnitCode;
    } //method closure

    public String getContactCategoryCode() {

        return contactCategoryCode;
    } //method closure

    public void setContactCategoryCode(final String contactCategoryCode) {

        this.contactCategoryCode = contactCategoryCode;
    } //method closure

    public ContactClosingTypeDTO getContactClosing() {

        return contactClosing;
    } //method closure

    public void setContactClosing(final ContactClosingTypeDTO contactClosing) {

        this.contactClosing = contactClosing;
    } //method closure

    public ContactCreationTypeDTO getContactCreation() {

        return contactCreation;
    } //method closure

    public void setContactCreation(final ContactCreationTypeDTO contactCreation) {

        this.contactCreation = contactCreation;
    } //method closure

    public ContactFollowUpTypeDTO getContactFollowUp() {

        return contactFollowUp;
    } //method closure

    public void setContactFollowUp(final ContactFollowUpTypeDTO contactFollowUp) {

        this.contactFollowUp = contactFollowUp;
    } //method closure

    public ContactInProgressTypeDTO getContactInProgress() {

        return contactInProgress;
    } //method closure

    public void setContactInProgress(final ContactInProgressTypeDTO contactInProgress) {

        this.contactInProgress = contactInProgress;
    } //method closure

    public String getContactNotes() {

        return contactNotes;
    } //method closure

    public void setContactNotes(final String contactNotes) {

        this.contactNotes = contactNotes;
    } //method closure

    public ContactContactPersonTypeDTO getContactPerson() {

        return contactPerson;
    } //method closure

    public void setContactPerson(final ContactContactPersonTypeDTO contactPerson) {

        this.contactPerson = contactPerson;
    } //method closure

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public String getPriority() {

        return priority;
    } //method closure

    public void setPriority(final String priority) {

        this.priority = priority;
    } //method closure

    public Boolean getShowOnRouteList() {

        return showOnRouteList;
    } //method closure

    public void setShowOnRouteList(final Boolean showOnRouteList) {

        this.showOnRouteList = showOnRouteList;
    } //method closure
}//class closure
