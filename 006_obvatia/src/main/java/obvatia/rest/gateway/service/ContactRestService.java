package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.rest.PDContactCategoryRest;
import obvatia.dal.rest.PDContactFollowUpNoteRest;
import obvatia.dal.rest.PDContactPersonFunctionRest;
import obvatia.dal.rest.PDContactPersonRest;
import obvatia.dal.rest.PDContactRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddContactFollowUpNoteRequestDTO;
import obvatia.rest.gateway.dtos.AddContactRequestDTO;
import obvatia.rest.gateway.dtos.AddContactTypeDTO;
import obvatia.rest.gateway.dtos.ContactCategoryTypeDTO;
import obvatia.rest.gateway.dtos.ContactClosingTypeDTO;
import obvatia.rest.gateway.dtos.ContactFollowUpNoteDTO;
import obvatia.rest.gateway.dtos.ContactFollowUpTypeDTO;
import obvatia.rest.gateway.dtos.ContactInProgressTypeDTO;
import obvatia.rest.gateway.dtos.ContactPersonContactPersonTypeDTO;
import obvatia.rest.gateway.dtos.ContactPersonFunctionTypeDTO;
import obvatia.rest.gateway.dtos.ContactPersonRequestDTO;
import obvatia.rest.gateway.dtos.DeleteContactPersonRequestDTO;
import obvatia.rest.gateway.dtos.DeleteContactPersonTypeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetContactTypeDTO;
import obvatia.rest.gateway.dtos.ModifyContactFollowUpNoteRequestDTO;
import obvatia.rest.gateway.dtos.ModifyContactRequestDTO;
import obvatia.rest.gateway.dtos.ModifyContactTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.RemoveContactRequestDTO;
import obvatia.rest.gateway.dtos.RetrieveOrRemoveContactTypeDTO;
import obvatia.rest.gateway.dtos.customer.ContactPersonInfoDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContactRestService extends GenericService {

	private PDContactPersonFunctionRest pdContactPersonFunctionRest;

	private PDContactPerson pdContactPerson;

	private RestServicesCommonMethods restServicesCommonMethods;

	private PDContactCategoryRest pdContactCategoryRest;

	private PDContactRest pdContactRest;

	private PDSysUserProfile pdSysUserProfile;

	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;

	private PDContact pdContact;

	private PDContactFollowUpNoteRest pdContactFollowUpNoteRest;

	private PDContactFollowUpNote pdContactFollowUpNote;

	private PDContactPersonRest pdContactPersonRest;

	/**
	 * Get all the contact person functions available for the given language.
	 *
	 * @param languageCode              the language code to retrieve contact
	 *                                  person functions
	 * @param paginationRequestParamDTO the information about the pagination
	 *
	 * @return the list of contact person functions with the fields
	 *         contactPersonFunctionTypeDTO
	 *
	 * @throws Exception
	 */
	public PaginableList<ContactPersonFunctionTypeDTO> getContactPersonFunction(String languageCode,
			PaginationRequestParamDTO paginationRequestParamDTO) throws Exception {

		// Validate if languageCode is null or not
		if (languageCode != null) {
			// Validate if languageCode format is valid or not
			restServicesCommonMethods.validateLanguage(languageCode);
		}
		return pdContactPersonFunctionRest.getAllContactPersonFunctionsForLanguageCode(languageCode,
				paginationRequestParamDTO);
	}

	/**
	 * Get all the contact persons available.
	 *
	 * @param paginationRequestParamDTO the information about the pagination
	 *
	 * @return the list of contacts with the fields contactPersonInfoDTO
	 *
	 * @throws ServerArchipelException
	 */
	public PaginableList<ContactPersonInfoDTO> getCustomerContactPersons(
			PaginationRequestParamDTO paginationRequestParamDTO) throws ServerArchipelException {

		return pdContactPersonRest.getCustomerContactPersons(paginationRequestParamDTO);

	}

	/**
	 *
	 * Adds contact person information in the application database.
	 *
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	public GatewayResponseDTO addContactPerson(ContactPersonRequestDTO requestDTO) throws Exception {
		return processContactPerson(requestDTO.getContactPerson(), true, false);
	}

	/**
	 *
	 * Modifies contact person information in the application database.
	 *
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	public GatewayResponseDTO modifyContactPerson(ContactPersonRequestDTO requestDTO) throws Exception {
		return processContactPerson(requestDTO.getContactPerson(), false, false);
	}
	
	
	/**
	 *
	 * Delete contact person information in the application database.
	 *
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */ 
	public GatewayResponseDTO removeContactPerson(DeleteContactPersonRequestDTO requestDTO) throws Exception {
		List<ContactPersonContactPersonTypeDTO> contactPersonsList = new ArrayList<>();
		List<DeleteContactPersonTypeDTO> deleteContactPersonList = requestDTO.getContactPerson();
		for (DeleteContactPersonTypeDTO deleteContactPersonTypeDTO : deleteContactPersonList) {
			ContactPersonContactPersonTypeDTO contactPersonDTO = new ContactPersonContactPersonTypeDTO();
			contactPersonDTO.setCustomerNumber(deleteContactPersonTypeDTO.getCustomerNumber());
			// A null contact person number is not copied. processContactPerson then rejects the
			// entry with CTC016.
			if(deleteContactPersonTypeDTO.getContactPersonNumber() != null ) {
				contactPersonDTO.setContactPersonNumber(deleteContactPersonTypeDTO.getContactPersonNumber());
			}
			contactPersonsList.add(contactPersonDTO);
		}
		// Delete requests are mapped onto the add/modify DTO so the shared path can run its
		// customer and existence checks before removal.
		return processContactPerson(contactPersonsList, false, true);
	}

	/**
	 * Operates the list of contact information and adds, modifies or deletes the
	 * required contact persons.
	 *
	 *
	 * @param contactPersons the list of contact persons
	 * @param isAddMode      the boolean to distinguish between add and the modify
	 * @param isDeleteMode   the boolean to select the delete mode
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	private GatewayResponseDTO processContactPerson(List<ContactPersonContactPersonTypeDTO> contactPersons,
			boolean isAddMode, boolean isDeleteMode) throws Exception {

		// Entries are validated and written one at a time, in request order. An invalid entry
		// stops the loop after the earlier entries have been handed to pdContactPerson.
		for (ContactPersonContactPersonTypeDTO contactPersonTypeDTO : contactPersons) {
			ContactPerson contactPerson = getContactPersonFromRequest(contactPersonTypeDTO, isAddMode, isDeleteMode);
			if (isAddMode) {
				pdContactPerson.create(contactPerson);
			} else if (isDeleteMode) {
				pdContactPerson.remove(contactPerson);
			} else {
				pdContactPerson.store(contactPerson);
			}
		}

		GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
		// Set the gatewayResponseDTO.s error code to the success error code OK.
		gatewayResponseDTO.setErrorCode("OK");
		return gatewayResponseDTO;
	}

	/**
	 * Validates contact person details and returns the contact person if they are
	 * valid. Or else it will throw an exception with an error code
	 * 
	 * @param contactPersonTypeDTO
	 * @param isAddMode
	 * @param isDeleteMode
	 * @return contact person
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	private ContactPerson getContactPersonFromRequest(ContactPersonContactPersonTypeDTO contactPersonTypeDTO,
			boolean isAddMode,boolean isDeleteMode) throws RestWebServicesException, ServerArchipelException {

		Customer customer = restServicesCommonMethods.retrieveCustomerFromRequest(contactPersonTypeDTO.getCustomerNumber());
		// this method will also check if this contact person exists.
		ContactPerson contactPerson = validateContactPersonNumber(contactPersonTypeDTO.getContactPersonNumber(),
				customer.getNumber(), isAddMode);
		contactPerson.setCustomer(customer);
		// The number is non-null and non-zero here, since validateContactPersonNumber has already
		// rejected anything else.
		contactPerson.setContactPersonNumber(contactPersonTypeDTO.getContactPersonNumber().intValue());

		//Just set Customer details and Stop here in case of Delete Contact Person
		if(isDeleteMode)
		return contactPerson;
		
		// ***Validates Contact Person Name***

		validateContactPersonName(contactPerson, contactPersonTypeDTO.getName(), isAddMode, 40);

		// ***Validated Contact Person Function***
		validateContactPersonFunction(contactPerson, contactPersonTypeDTO.getContactPersonFunctionCode(), isAddMode);

		// ***Active details either set or default value***

		if (contactPersonTypeDTO.getActive() != null) {
			// Active defaults to true only on add. On modify, an absent value leaves the stored
			// flag unchanged.
			contactPerson.setActive(contactPersonTypeDTO.getActive());
		} else if (isAddMode) {
			contactPerson.setActive(true);
		}

		// ***Validates Email Address***

		if (contactPersonTypeDTO.getEmail() != null && !contactPersonTypeDTO.getEmail().isEmpty()) {
			// The address is cut to 300 characters before validation, so an overlong address is
			// validated in its shortened form.
			contactPerson.setEMail(restServicesCommonMethods.validateEmailAddress(
					restServicesCommonMethods.truncateIfTooLong(contactPersonTypeDTO.getEmail(), 300))); 
		}

		// ***Validates Phone number***

		if (contactPersonTypeDTO.getPhone() != null && !contactPersonTypeDTO.getPhone().isEmpty()) {
			// Phone, mobile and fax are cut to 15 characters and then validated against the
			// customer's country.
			contactPerson.setPhone(restServicesCommonMethods.validatePhoneNumber(
					restServicesCommonMethods.truncateIfTooLong(contactPersonTypeDTO.getPhone(), 15),
					customer.getCountry().getID()));
		}

		// ***Validates Mobile Phone number***

		if (contactPersonTypeDTO.getMobilePhone() != null && !contactPersonTypeDTO.getMobilePhone().isEmpty()) {
			contactPerson.setMobilePhone(restServicesCommonMethods.validatePhoneNumber(
					restServicesCommonMethods.truncateIfTooLong(contactPersonTypeDTO.getMobilePhone(), 15),
					customer.getCountry().getID()));
		}

		// ***Validates Fax number***

		if (contactPersonTypeDTO.getFax() != null && !contactPersonTypeDTO.getFax().isEmpty()) {
			contactPerson.setFax(restServicesCommonMethods.validatePhoneNumber(
					restServicesCommonMethods.truncateIfTooLong(contactPersonTypeDTO.getFax(), 15),
					customer.getCountry().getID()));
		}

		// ***Invoice Contact Person details either set or default value***

		if (contactPersonTypeDTO.getInvoiceContactPerson() != null) {
			contactPerson.setInvoiceContactPerson(contactPersonTypeDTO.getInvoiceContactPerson());
		} else if (isAddMode) {
			// Invoice contact defaults to false only on add; modify keeps the stored value when
			// none is given.
			contactPerson.setInvoiceContactPerson(false);
		}

		return contactPerson;
	}

	/**
	 * Validates whether if the contact person number is valid or not with checking
	 * whether this exists in the customer or not.
	 *
	 * @param contactPersonNumber the contact person number
	 * @param customerNumber      the customer number to check whether this contact
	 *                            person belongs to this
	 * @param isAddMode           the boolean to distinguish between add and the
	 *                            modify
	 * @return Valid contact person if exists if not a new contact person
	 * @throws RestPreconditionFailedException
	 * @throws RestBadRequestException
	 */
	public ContactPerson validateContactPersonNumber(Long contactPersonNumber, long customerNumber, boolean isAddMode)
			throws RestPreconditionFailedException, RestBadRequestException {
		// The number must be non-null and have a non-zero int value, otherwise CTC016. Only the
		// low 32 bits are checked, so a value of 4294967296 has intValue 0 and is rejected here
		// too.
		if (contactPersonNumber != null && contactPersonNumber.intValue() != 0) {
			ContactPerson contactPerson = new ContactPerson();
			try {
				contactPerson = pdContactPerson.getContactPersonForContactPersonNumberAndCustomerNumber(
						contactPersonNumber.intValue(), customerNumber);
				// In add mode an existing person is a conflict (CTC001) and a missing one yields a
				// fresh ContactPerson. In modify and delete mode only an existing person is
				// accepted, otherwise CTC002.
				if (contactPerson != null) {
					if (isAddMode) {
						throw new RestPreconditionFailedException("CTC001");
					} else {
						return contactPerson;
					}
				} else {
					if (!isAddMode) {
						throw new RestPreconditionFailedException("CTC002");
					}
				}
			} catch (ServerArchipelException e) {
				// A lookup failure counts as "not found". In add mode it returns the unsaved
				// instance created above.
				if (!isAddMode) {
					throw new RestPreconditionFailedException("CTC002");
				}
				return contactPerson;
			}
		} else {
			throw new RestBadRequestException("CTC016");
		}
		return new ContactPerson();
	}

	/**
	 * Validates contact person name.
	 * 
	 * @param contactPerson contact person object
	 * @param name          contact person name
	 * @param isAddMode     the boolean to distinguish between add and the modify
	 * @param length        the maximum length of the name
	 * @throws RestBadRequestException If no valid Contact Person Name is given in
	 *                                 the request
	 * 
	 */

	private void validateContactPersonName(ContactPerson contactPerson, String name, boolean isAddMode, int length)
			throws RestBadRequestException {

		// An empty name is only an error on add (CTC012). On modify, a null or empty name leaves
		// the stored name as it is.
		if (isAddMode && (name == null || name.isEmpty())) {
				throw new RestBadRequestException("CTC012");
		}
		if (name != null && !name.isEmpty()) {
			contactPerson.setName(restServicesCommonMethods.truncateIfTooLong(name, length));
		}

	}

	/**
	 * Validates the contact person Function
	 * @param contactPerson contact person object
	 * @param functionCode  contact person function code
	 * @param isAddMode     the boolean to distinguish between add and the modify
	 * @throws RestPreconditionFailedException
	 * @throws ServerArchipelException
	 *            
	 */
	private static void validateContactPersonFunction(ContactPerson contactPerson, String functionCode, boolean isAddMode)
			throws RestPreconditionFailedException, ServerArchipelException {

		if (functionCode != null && !functionCode.isEmpty()) {
			try {
				long contactPersonFunctionID = HelperService.getIDByCode("CONTACTPERSONFUNCTION", "CODE",
						"CONTACTPERSONFUNCTION_ID", functionCode);
				// An ID of zero or below is treated as an unknown code, the same as a failed
				// lookup (CTC003).
				if (contactPersonFunctionID <= 0)
					throw new RestPreconditionFailedException("CTC003");
				ContactPersonFunction contactPersonFunction = new ContactPersonFunction(contactPersonFunctionID);
				contactPerson.setContactPersonFunction(contactPersonFunction);
			} catch (ServerArchipelException aae) {
				throw new RestPreconditionFailedException("CTC003");
			}
		} else if (isAddMode) {
			// A missing function code only fails on add; modify keeps the stored function.
			throw new RestPreconditionFailedException("CTC013");
		}
	}

	/**
	 * Get all the Contact categories available for the given language.
	 *
	 * @param languageCode the language code to retrieve contact categories
	 * @param paginationRequestParamDTO the information about the pagination
	 * @return the list of contact categories with the fields contactCategoryTypeDTO
	 *        
	 * @throws Exception
	 */
	public PaginableList<ContactCategoryTypeDTO> getContactCategory(String languageCode,
			PaginationRequestParamDTO paginationRequestParamDTO) throws Exception {

		// Validate if languageCode is null or not
		if (languageCode != null) {
			// Validate if languageCode format is valid or not
			restServicesCommonMethods.validateLanguage(languageCode);
		}

		return pdContactCategoryRest.getAllContactCategoriesForLanguageCode(languageCode, paginationRequestParamDTO);
	}

	
	/**
	 * Get all the contacts matching the given request.
	 *
	 * @param requestDTO the call number and user name of the request
	 * @param paginationRequestParamDTO the information about the pagination
	 *
	 * @return the list of contacts with the fields GetContactTypeDTO
	 *
	 * @throws Exception
	 */
	public PaginableList<GetContactTypeDTO> getContact(RetrieveOrRemoveContactTypeDTO requestDTO,
			PaginationRequestParamDTO paginationRequestParamDTO) throws Exception {

		 // The call number is optional when retrieving, but a given one must exist (CTC054).
		 if (requestDTO.getCallNumber() != null) {
               validateCallNumber(requestDTO.getCallNumber());
        }

		// The empty user type selects the generic error codes, and the null business unit skips
		// the unit check.
		validateUserName(requestDTO.getUserName(), null, "");

		return pdContactRest.getAllContacts(requestDTO, paginationRequestParamDTO);

	}
	
	/*
	 * The method adds new contact details for every contact in the request.
	 * 
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	public GatewayResponseDTO addContact(AddContactRequestDTO requestDTO) throws Exception {

		List<AddContactTypeDTO> contactList = requestDTO.getContacts();

		for (AddContactTypeDTO addContactTypeDTO : contactList) {
			// The creation section is mandatory and must be checked before its username is read.
			if(addContactTypeDTO.getContactCreation() == null) {
				throw new RestBadRequestException("CTC058");
			}
			// An empty creator username gets CTC034 here. That is the same code validateUserName
			// would raise for this user type.
			if (ABSStringUtils.isEmpty(addContactTypeDTO.getContactCreation().getUsername()))
				throw new RestBadRequestException("CTC034");

			// Contact notes are mandatory on add and are cut to 2000 characters further down.
			if (addContactTypeDTO.getContactNotes() == null || addContactTypeDTO.getContactNotes().isEmpty())
				throw new RestBadRequestException("CTC052");

			Contact contact = new Contact();

			// Validate Customer
			Customer customer = restServicesCommonMethods.retrieveCustomerFromRequest(addContactTypeDTO.getCustomerNumber());

			// Validate the business unit code
			contact.setBusinessUnit(
					restServicesCommonMethods.retrieveBusinessUnitFromRequest(addContactTypeDTO.getBusinessUnitCode(),
							customer.getID(), Boolean.TRUE, Boolean.FALSE));

			// Validate contact new date
			contact.setNewDate(validateContactDate(addContactTypeDTO.getContactCreation().getNewDate(), null, "newDate", true));

			// *****validate createdByUserName*****
			contact.setCreatedByUserName(validateUserName(addContactTypeDTO.getContactCreation().getUsername(),
					addContactTypeDTO.getBusinessUnitCode(), "createdByUserName"));
			
			// This must run after setNewDate, because follow-up, in-progress and closing dates are
			// checked against contact.getNewDate(). The new date itself is validated with a null
			// reference date, so it is compared with nothing.
			setContactFollowUpInfoForAdd(addContactTypeDTO, contact);
			if (addContactTypeDTO.getContactInProgress() != null) {

				// *****validate inProgressUserName****
				contact.setInProgressByUserName(validateUserName(
						addContactTypeDTO.getContactInProgress().getInProgressUserName(),
						addContactTypeDTO.getBusinessUnitCode(), "inProgressByUserName"));
				// Validate in Progress date
				contact.setInProgressDate(validateContactDate(
						addContactTypeDTO.getContactInProgress().getInProgressDate(), contact.getNewDate(), "inprogressDate", true));
			}

			if (addContactTypeDTO.getContactClosing() != null) {

				// *****validate closingUserName****
				contact.setClosedByUserName(restServicesCommonMethods.truncateIfTooLong(validateUserName(
						addContactTypeDTO.getContactClosing().getClosingUserName(),
						addContactTypeDTO.getBusinessUnitCode(), "closedByUserName"), 20));
				// Validate Close date
				contact.setCloseDate(validateContactDate(addContactTypeDTO.getContactClosing().getClosingDate(),
						contact.getNewDate(), "closeDate", true));
			}
			contact.setCustomerLink(new CustomerLink(customer.getID()));

			// *****validate contact Person Number****

			if (addContactTypeDTO.getContactPerson() != null) {

				// This passes false so the contact person must already exist for this customer
				// (CTC002); a contact never creates a contact person.
				contact.setContactPerson(validateContactPersonNumber(
						addContactTypeDTO.getContactPerson().getContactPersonNumber(), customer.getNumber(), false));
				contact.getContactPerson()
						.setContactPersonNumber(addContactTypeDTO.getContactPerson().getContactPersonNumber().intValue());
				// Validates the contact person Name.
				validateContactPersonName(contact.getContactPerson(),
						addContactTypeDTO.getContactPerson().getContactPersonName(), true, 30);

			}
			// ****Validate Department Number***

			if (addContactTypeDTO.getDepartmentNumber() != null) {
				contact.setDepartmentLink(retrieveDepartmentFromRequest(addContactTypeDTO.getDepartmentNumber(),
						customer.getID(), true));
			}

			// validate ContactCategoryCode code
			contact.setContactCategory(validateContactCategoryCode(addContactTypeDTO.getContactCategoryCode()));

			// Each business unit has its own call-number sequence, named from the unit code. The
			// code has already been checked against the customer above. The call number is always
			// generated here and never taken from the request.
			contact.setCallNumber(
					pdSysUserProfile.getSequenceNextVal("SEQ_CONTACTMGR_" + addContactTypeDTO.getBusinessUnitCode()));
			contact.setPriority(setPriority(addContactTypeDTO.getPriority()));

			// validating contact notes
			contact.setContactNotes(restServicesCommonMethods.truncateIfTooLong(addContactTypeDTO.getContactNotes(), 2000));

			if (addContactTypeDTO.getAttachment() != null && !addContactTypeDTO.getAttachment().isEmpty())
				contact.setAttachment(restServicesCommonMethods.truncateIfTooLong(addContactTypeDTO.getAttachment(), 255));

			if (addContactTypeDTO.getShowOnRouteList() != null)
				contact.setShowOnRouteAssistant(addContactTypeDTO.getShowOnRouteList());

			// setting contact status based on the mandatory information in add contact
			contact.setStatus(setStatus(addContactTypeDTO.getContactClosing(), addContactTypeDTO.getContactInProgress(),
					addContactTypeDTO.getContactFollowUp()));

			contact.setStop(null);

			pdContact.create(contact);
		}

		GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
		// Set the gatewayResponseDTO.s error code to the success error code OK.
		gatewayResponseDTO.setErrorCode("OK");
		return gatewayResponseDTO;

	}

	protected void setContactFollowUpInfoForAdd(AddContactTypeDTO addContactTypeDTO, Contact contact)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		if (addContactTypeDTO.getContactFollowUp() == null) {
			return;
		}
		
		// *****validate followUpUserName****
		contact.setFollowUpByUserName(validateUserName(addContactTypeDTO.getContactFollowUp().getFollowUpUserName(),
				addContactTypeDTO.getBusinessUnitCode(), "followUpByUserName"));
		// Validate Follow up date
		contact.setFollowUpDate(validateContactDate(addContactTypeDTO.getContactFollowUp().getFollowUpDate(),
				contact.getNewDate(), "followUpdate", true));

		// validate contact follow up notes
		if (addContactTypeDTO.getContactFollowUp().getFollowUpNotes() != null
				&& !addContactTypeDTO.getContactFollowUp().getFollowUpNotes().isEmpty()) {

			contact.setFollowUpNotes(restServicesCommonMethods.truncateIfTooLong(
					addContactTypeDTO.getContactFollowUp().getFollowUpNotes(), 4000));

			// The follow-up text is kept twice: as the contact's notes column, cut to 4000, and as
			// a single note entry that starts the contact's note list.
			ContactFollowUpNote contactFollowUpNote = getFollowUpNote(contact,
					addContactTypeDTO.getContactFollowUp().getFollowUpNotes());
			contactFollowUpNote.setDbFlag('I');
			contact.setFollowUpNotesList(new ArrayList<>());
			contact.getFollowUpNotesList().add(contactFollowUpNote);
		}
	}

	private ContactFollowUpNote getFollowUpNote(Contact contact, String  note) {
		ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();
		contactFollowUpNote.setContact(contact);

		// Creator and system user both come from the session profile, not from the request. The
		// two timestamps are taken by separate clock reads and may differ.
		contactFollowUpNote.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		contactFollowUpNote.setCreatedByUserFullName(getSession().getSysUserProfile().getFullName());
		contactFollowUpNote.setCreatedByUserName(getSession().getSysUserProfile().getName());
		contactFollowUpNote.setCreatedByUserID(getSession().getSysUserProfile().getID());

		contactFollowUpNote.setNote(restServicesCommonMethods.truncateIfTooLong(note, 4000));

		contactFollowUpNote.setSystemUserID(getSession().getSysUserProfile().getID());
		contactFollowUpNote.setSystemUserName(getSession().getSysUserProfile().getName());
		contactFollowUpNote.setTimestamp(new Timestamp(System.currentTimeMillis()));
		
		return contactFollowUpNote;
	}

	/*
	 * Update the information of existing contacts.
	 * 
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	public GatewayResponseDTO modifyContact(ModifyContactRequestDTO requestDTO) throws Exception {

		List<ModifyContactTypeDTO> contactList = requestDTO.getContacts();

		for (ModifyContactTypeDTO modifyContactTypeDTO : contactList) {

			Customer customer = restServicesCommonMethods.retrieveCustomerFromRequest(modifyContactTypeDTO.getCustomerNumber());

			// Validate the business unit code
			BusinessUnit businessUnit = restServicesCommonMethods.retrieveBusinessUnitFromRequest(
					modifyContactTypeDTO.getBusinessUnitCode(), customer.getID(), Boolean.TRUE, Boolean.FALSE);

			// validate Call Number and get contact instance based on call Number and
			// business Unit Id
			Contact contact = pdContact.getContactForCallNumberAndBusinessUnit(
					validateCallNumber(modifyContactTypeDTO.getCallNumber()), businessUnit.getID());

			// These run before any other change, and their date checks compare against the new
			// date loaded from the store.
			setContactFollowUpInfoForModify(modifyContactTypeDTO, contact);

			setContactInProgressInfo(modifyContactTypeDTO, contact);

			setContactClosingInfo(modifyContactTypeDTO, contact);

			setContactPersonInfo(modifyContactTypeDTO, customer, contact);

			if (modifyContactTypeDTO.getDepartmentNumber() != null) {
				contact.setDepartmentLink(retrieveDepartmentFromRequest(modifyContactTypeDTO.getDepartmentNumber(),
						customer.getID(), Boolean.TRUE));
			}

			// A null category code keeps the stored category, but an empty one is rejected with
			// CTC051.
			if (modifyContactTypeDTO.getContactCategoryCode() != null) {
				// validate ContactCategoryCode code
				contact.setContactCategory(validateContactCategoryCode(modifyContactTypeDTO.getContactCategoryCode()));
			}
			// A null priority keeps the stored value; an empty string resets it to 2.
			if (modifyContactTypeDTO.getPriority() != null) {
				contact.setPriority(setPriority(modifyContactTypeDTO.getPriority()));
			}
			if (modifyContactTypeDTO.getContactNotes() != null && !modifyContactTypeDTO.getContactNotes().isEmpty())
				contact.setContactNotes(restServicesCommonMethods.truncateIfTooLong(modifyContactTypeDTO.getContactNotes(), 2000));

			if (modifyContactTypeDTO.getAttachment() != null && !modifyContactTypeDTO.getAttachment().isEmpty())
				contact.setAttachment(restServicesCommonMethods.truncateIfTooLong(modifyContactTypeDTO.getAttachment(), 255));

			if (modifyContactTypeDTO.getShowOnRouteList() != null)
				contact.setShowOnRouteAssistant(modifyContactTypeDTO.getShowOnRouteList());

			// Update the status for the modified contact
			contact.setStatus(setStatus(modifyContactTypeDTO.getContactClosing(),
					modifyContactTypeDTO.getContactInProgress(), modifyContactTypeDTO.getContactFollowUp()));
			pdContact.store(contact);
		}

		GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
		// Set the gatewayResponseDTO.s error code to the success error code OK.
		gatewayResponseDTO.setErrorCode("OK");
		return gatewayResponseDTO;

	}

	protected void setContactPersonInfo(ModifyContactTypeDTO modifyContactTypeDTO, Customer customer, Contact contact)
			throws RestPreconditionFailedException, RestBadRequestException {
		if (modifyContactTypeDTO.getContactPerson() == null) {
			return;
		}
		
		// *****validate contact Person Number and name****

		if (modifyContactTypeDTO.getContactPerson().getContactPersonNumber() != null) {
			// This only accepts a contact person that already exists for this customer (CTC002).
			contact.setContactPerson(
					validateContactPersonNumber(modifyContactTypeDTO.getContactPerson().getContactPersonNumber(),
							customer.getNumber(), Boolean.FALSE));
		}
		if (modifyContactTypeDTO.getContactPerson().getContactPersonNumber() != null)
			contact.getContactPerson().setContactPersonNumber(
					modifyContactTypeDTO.getContactPerson().getContactPersonNumber().intValue());

		// If the contact has a contact person, the name becomes mandatory whenever a contact
		// person section is sent, even with no number (CTC012).
		if (contact.getContactPerson() != null)
			// Validates the contact person Name.
			validateContactPersonName(contact.getContactPerson(),
					modifyContactTypeDTO.getContactPerson().getContactPersonName(), true, 30);

	}

	protected void setContactClosingInfo(ModifyContactTypeDTO modifyContactTypeDTO, Contact contact)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		if (modifyContactTypeDTO.getContactClosing() == null) {
			return;
		}
		
		// *****validate closingUserName****
		if (modifyContactTypeDTO.getContactClosing().getClosingUserName() != null)
			contact.setClosedByUserName(restServicesCommonMethods.truncateIfTooLong(validateUserName(
					modifyContactTypeDTO.getContactClosing().getClosingUserName(),
					modifyContactTypeDTO.getBusinessUnitCode(), "closedByUserName"), 20));
		// Validate Close date
		if (modifyContactTypeDTO.getContactClosing().getClosingDate() != null
				&& modifyContactTypeDTO.getContactClosing().getClosingDate() > 0) {
			contact.setCloseDate(validateContactDate(modifyContactTypeDTO.getContactClosing().getClosingDate(),
					contact.getNewDate(), "closeDate", true));
		}
	}

	protected void setContactInProgressInfo(ModifyContactTypeDTO modifyContactTypeDTO, Contact contact)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		if (modifyContactTypeDTO.getContactInProgress() == null) {
			return;
		}
		
		// *****validate inProgressUserName*****
		if (modifyContactTypeDTO.getContactInProgress().getInProgressUserName() != null)
			contact.setInProgressByUserName(validateUserName(
					modifyContactTypeDTO.getContactInProgress().getInProgressUserName(),
					modifyContactTypeDTO.getBusinessUnitCode(), "inProgressByUserName"));
		// Validate in Progress date
		if (modifyContactTypeDTO.getContactInProgress().getInProgressDate() != null
				&& modifyContactTypeDTO.getContactInProgress().getInProgressDate() > 0) {
			contact.setInProgressDate(validateContactDate(
					modifyContactTypeDTO.getContactInProgress().getInProgressDate(), contact.getNewDate(),
					"inprogressDate", true));
		}
	}

	protected void setContactFollowUpInfoForModify(ModifyContactTypeDTO modifyContactTypeDTO, Contact contact)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		
		if (modifyContactTypeDTO.getContactFollowUp() == null) {
			return;
		}
		
		// *****validate followUpUserName*****
		if (modifyContactTypeDTO.getContactFollowUp().getFollowUpUserName() != null) {
			contact.setFollowUpByUserName(validateUserName(
					modifyContactTypeDTO.getContactFollowUp().getFollowUpUserName(),
					modifyContactTypeDTO.getBusinessUnitCode(), "followUpByUserName"));
		}
		// Validate Follow up date
		if (modifyContactTypeDTO.getContactFollowUp().getFollowUpDate() != null
				&& modifyContactTypeDTO.getContactFollowUp().getFollowUpDate() > 0) {
			contact.setFollowUpDate(validateContactDate(modifyContactTypeDTO.getContactFollowUp().getFollowUpDate(),
					contact.getNewDate(), "followUpdate", true));
		}
	}

	/**
	 * method to delete the contacts given in the request.
	 * 
	 * @param requestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 * 
	 */
	public GatewayResponseDTO removeContact(RemoveContactRequestDTO requestDTO) throws Exception {

		List<RetrieveOrRemoveContactTypeDTO> deleteContactList = requestDTO.getContacts();

		for (RetrieveOrRemoveContactTypeDTO removeContactTypeDTO : deleteContactList) {

			// validate call number
			validateCallNumber(removeContactTypeDTO.getCallNumber());

			// validate contact exist
			Contact contact = validateContact(removeContactTypeDTO.getCallNumber());

			// validate username
			validateUserName(removeContactTypeDTO.getUserName(), null, "", true, contact);

			// remove contact
			pdContact.remove(contact.getID());
		}
		GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
		// Set the gatewayResponseDTO.s error code to the success error code OK.
		gatewayResponseDTO.setErrorCode("OK");
		return gatewayResponseDTO;
	}

	/**
	 * returns the contact instance for the given callNumber
	 * 
	 * @param callNumber contact call number
	 * @return contact instance
	 * @throws RestPreconditionFailedException
	 *             
	 */
	public Contact validateContact(Long callNumber) throws RestPreconditionFailedException {

		Contact contact = new Contact();
		// A null call number returns an empty, unloaded Contact instead of failing.
		if (callNumber != null)
			try {
				long contactID = HelperService.getIDByCode("CONTACT", "CALLNUMBER", "CONTACT_ID", callNumber);
				contact.setID(contactID);
				pdContact.load(contact);

			} catch (ServerArchipelException aae) {
				throw new RestPreconditionFailedException("CTC055");
			}

		return contact;
	}

	/**
	 * Returns back the valid system user's username.
	 * 
	 * @param username         the user name to validate
	 * @param businessUnitCode the business unit code
	 * @param userType         describes the user type
	 * @return Valid Username
	 * @throws RestPreconditionFailedException
	 * @throws RestBadRequestException
	 * @throws ServerArchipelException
	 *            
	 */

	private String validateUserName(String username, String businessUnitCode, String userType)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		return validateUserName(username, businessUnitCode, userType, false, null);
	}

	/**
	 * Validate the value of the user_name
	 * 
	 * @param username         the user name to validate
	 * @param businessUnitCode the business unit code
	 * @param userType         describes the user type
	 * @param isRemoveMode     the boolean to distinguish between the remove mode
	 * @param contact          contact instance
	 * @return Valid Username
	 * @throws RestPreconditionFailedException
	 * @throws RestBadRequestException
	 * @throws ServerArchipelException
	 *            
	 */

	private String validateUserName(String username, String businessUnitCode, String userType, boolean isRemoveMode,
			Contact contact) throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		// Every throw* helper below always throws, so each failed check ends the method. The
		// userType strings must match the case labels exactly; any other value, including the
		// empty string used by getContact and removeContact, falls to the default code.
		if (username == null || username.isEmpty()) {
			throwMandatoryUsernameMessage(userType);
		}

		// This -1 never reaches the load below, because throwDoesntExistMessage always throws when
		// the lookup fails.
		long systemUserID = -1l;
		
			try {
				systemUserID = HelperService.getIDByCode("SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", username);
			} catch (ServerArchipelException aae) {
				throwDoesntExistMessage(userType);
			}
		

		SysUserProfile systemUser = new SysUserProfile(systemUserID);
		pdSysUserProfile.load(systemUser);
		if (!systemUser.isActive()) {
			throwUsernameNotActiveMessage(userType);
		}
		// A null business unit code skips the check that the user's group may use that unit;
		// getContact and removeContact rely on this.
		if (businessUnitCode != null && !pdBusinessUnitPerUserGroup
				.existsBusinessUnitDefinedForUserGroup(systemUser.getUserGroup().getID(), businessUnitCode)) {
			throwBUNotAvailableMessage(userType);
		}
		if (!systemUser.getUserGroup().isContactManagerActive()) {
			throwDoesntHaveAccessMessage(userType);
		}

		// In remove mode a user without full contact-manager rights may only remove contacts they
		// created. A contact with no recorded creator passes this check for any user who got
		// through the earlier checks.
		if (isRemoveMode && !systemUser.isContactManagerFullRights() && contact.getCreatedByUser()!=null
				&& contact.getCreatedByUser().getID() != systemUser.getID()) 
			throw new RestPreconditionFailedException("CTC010");
		return username;
	}

	private static void throwDoesntExistMessage(String userType) throws RestPreconditionFailedException {
		switch (userType) {
			case "createdByUserName":
				throw new RestPreconditionFailedException("CTC018");
			case "followUpByUserName":
				throw new RestPreconditionFailedException("CTC019");
			case "inProgressByUserName":
				throw new RestPreconditionFailedException("CTC020");
			case "closedByUserName":
				throw new RestPreconditionFailedException("CTC021");
			default:
				throw new RestPreconditionFailedException("CTC004");
		}
	}

	private static void throwUsernameNotActiveMessage(String userType) throws RestPreconditionFailedException {
		switch (userType) {
		case "createdByUserName":
			throw new RestPreconditionFailedException("CTC022");
		case "followUpByUserName":
			throw new RestPreconditionFailedException("CTC023");
		case "inProgressByUserName":
			throw new RestPreconditionFailedException("CTC024");
		case "closedByUserName":
			throw new RestPreconditionFailedException("CTC025");
		default:
			throw new RestPreconditionFailedException("CTC005");
		}
	}

	private static void throwBUNotAvailableMessage(String userType) throws RestPreconditionFailedException {
		switch (userType) {
		case "createdByUserName":
			throw new RestPreconditionFailedException("CTC026");
		case "followUpByUserName":
			throw new RestPreconditionFailedException("CTC027");
		case "inProgressByUserName":
			throw new RestPreconditionFailedException("CTC028");
		case "closedByUserName":
			throw new RestPreconditionFailedException("CTC029");
		default:
			throw new RestPreconditionFailedException("CTC006");
		}
	}

	private static void throwDoesntHaveAccessMessage(String userType) throws RestPreconditionFailedException {
		switch (userType) {
		case "createdByUserName":
			throw new RestPreconditionFailedException("CTC030");
		case "followUpByUserName":
			throw new RestPreconditionFailedException("CTC031");
		case "inProgressByUserName":
			throw new RestPreconditionFailedException("CTC032");
		case "closedByUserName":
			throw new RestPreconditionFailedException("CTC033");
		default:
			throw new RestPreconditionFailedException("CTC009");
		}
	}

	private static void throwMandatoryUsernameMessage(String userType) throws RestBadRequestException {
		switch (userType) {
			case "createdByUserName":
				throw new RestBadRequestException("CTC034");
			case "followUpByUserName":
				throw new RestBadRequestException("CTC035");
			case "inProgressByUserName":
				throw new RestBadRequestException("CTC036");
			case "closedByUserName":
				throw new RestBadRequestException("CTC037");
			default:
				throw new RestBadRequestException("CTC017");
		}
	}

	private static void throwInvalidDateMessage(String type) throws RestPreconditionFailedException {
		if("newDate".equals(type)) {
			throw new RestPreconditionFailedException("CTC038");
		}else if("followUpdate".equals(type)) {
			throw new RestPreconditionFailedException("CTC039");
		}else if("inprogressDate".equals(type)) {
			throw new RestPreconditionFailedException("CTC040");
		}
		else if("closeDate".equals(type)) {
			throw new RestPreconditionFailedException("CTC041");
		}
		else {
			throw new RestPreconditionFailedException("ABS004");
		}
	}
	
	private static void throwDateMessage(String type) throws RestPreconditionFailedException {
		switch (type) {
			case "followUpdate":
				throw new RestPreconditionFailedException("CTC042");
			case "inprogressDate":
				throw new RestPreconditionFailedException("CTC043");
			case "closeDate":
				throw new RestPreconditionFailedException("CTC044");
			default:
				throw new RestPreconditionFailedException("CTC007");
		}
	}


	private static void throwMandatoryDateMessage(String type) throws RestBadRequestException {
		switch (type) {
			case "newDate":
				throw new RestBadRequestException("CTC045");
			case "followUpdate":
				throw new RestBadRequestException("CTC046");
			case "inprogressDate":
				throw new RestBadRequestException("CTC047");
			case "closeDate":
				throw new RestBadRequestException("CTC048");
			default:
				throw new RestBadRequestException("CTC049");
		}
	}

	/**
	 * Validates a contact date
	 *
	 * @param date         the date to validate
	 * @param newDate      contact newDate
	 * @param type         describes the contact date
	 * @param isAddMode    the boolean to distinguish between add and the modify
	 * @return date        a valid date if valid else default value
	 * @throws RestPreconditionFailedException 
	 * @throws RestBadRequestException
	 */
	
	private Timestamp validateContactDate(Long date, java.util.Date newDate, String type, boolean isAddMode)
			throws RestPreconditionFailedException, RestBadRequestException {
		
		
		Timestamp finalDate = null;
		if (date != null && date > 0) {
			try {
				Date longToDate = restServicesCommonMethods.validateDate(date);
				finalDate = new Timestamp(longToDate.getTime());
			} catch (Exception e) {
				throwInvalidDateMessage(type);
			}
			// A date earlier than the contact's new date is rejected with a type-specific code.
			// finalDate is never null here, because throwInvalidDateMessage always throws.
			if ((newDate != null) && (ABSDateUtils.compareTimestamps(finalDate, new Timestamp(newDate.getTime()), true) < 0))
				throwDateMessage(type);

		} else if (isAddMode) {
			// When an add request leaves a follow-up, in-progress or closing date empty or
			// non-positive, the maximum timestamp is stored as a placeholder. A missing new date
			// is an error. Outside add mode an absent date yields null, but every caller here
			// passes true, and the modify paths only call when the date is positive.
			if ("followUpdate".equals(type) || "inprogressDate".equals(type) || "closeDate".equals(type)) { 
				return ABSDateUtils.getABSMaxTimestamp();
			}else {
				throwMandatoryDateMessage(type);
			}
		}

		return finalDate;
	}

	/**
	 * Returns back the valid department from the external number given
	 * 
	 * @param departmentNumber the department number
	 * @param customerID     the customer id
	 * @param updateMode     A boolean value to distinguish between add and modify
	 *                       mode
	 * @return DepartmentLink
	 * @throws RestWebServicesException
	 *            
	 */
	public DepartmentLink retrieveDepartmentFromRequest(long departmentNumber, long customerID, boolean updateMode)
			throws RestWebServicesException {
		
		DepartmentLink department = new DepartmentLink(-1l);
			try {
				// The department is looked up by number and customer ID together, so it must
				// belong to this customer.
				long departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
						new String[] { "DEPARTMENTNUMBER", "CUSTOMER_ID" }, new Long[] { departmentNumber, customerID });
				department.setID(departmentID);
			} catch (Exception ex) {

				// Outside update mode a failed lookup returns a link with ID -1. Every caller here
				// passes true.
				if (updateMode) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage("CUS003"));
					throw new RestPreconditionFailedException("CUS003");
				}
			}


		return department;
	}

	/**
	 * Returns back the valid contact category based on the given code
	 * 
	 * @param contactCategoryCode
	 * @return ContactCategory
	 * @throws RestBadRequestException
	 *            
	 */
	public ContactCategory validateContactCategoryCode(String contactCategoryCode) throws RestBadRequestException {

		// The category is mandatory wherever this is called: null or empty gives CTC051, and an
		// unknown code gives CTC008.
		if (contactCategoryCode != null && !contactCategoryCode.isEmpty()) {
			long contactCategoryID;
			ContactCategory contactCategory = null;
			try {
				contactCategoryID = HelperService.getIDByCode("CONTACTCATEGORY", "CODE", "CONTACTCATEGORY_ID",
						contactCategoryCode);
				contactCategory = new ContactCategory(contactCategoryID);
			} catch (ServerArchipelException aae) {
				throw new RestBadRequestException("CTC008");
			}
			return contactCategory;
		} else {
			throw new RestBadRequestException("CTC051");
		}
	}

	/**
	 * Get and set default values for contact Priority
	 * 
	 * @param priority
	 * @return priority
	 */
	public int setPriority(String priority) {

		// Matching is case-sensitive: "Low" gives 1, "Medium" gives 2, and any other non-empty
		// text, including "low", gives 3. Null or empty defaults to 2.
		if (priority != null && !priority.isEmpty()) {
			if ("Low".equals(priority)) {
				return 1;
			}else if("Medium".equals(priority)){
				return 2;
			} else {
				return 3;
			}
			
		} else {
			return 2;
		}

	}

	/**
	 * Assign a contact status depending on the last action performed
	 * 
	 * @param contactClosing
	 * @param contactInProgress
	 * @param contactFollowUp
	 * @return status
	 */

	public int setStatus(ContactClosingTypeDTO contactClosing, ContactInProgressTypeDTO contactInProgress,
			ContactFollowUpTypeDTO contactFollowUp) {

		// The status follows the furthest stage present in the request, with closing over
		// in-progress over follow-up. For example, a request carrying both in-progress and closing
		// sections gives 6. In modify, the status is recomputed from the sections in this request
		// alone, so a modify with none of them sets 1 whatever was stored.
		if (contactClosing != null)
			return 6;
		else if (contactInProgress != null)
			return 3;
		else if (contactFollowUp != null)
			return 2;
		else
			return 1;

	}

	/**
	 * Validates that the call number is given and belongs to an existing contact
	 * 
	 * @param callNumber
	 * @return callNumber
	 * @throws RestPreconditionFailedException
	 * @throws RestBadRequestException
	 *             
	 */

	public long validateCallNumber(Long callNumber) throws RestPreconditionFailedException, RestBadRequestException {

		if (callNumber != null) {

			try {
				// This only checks that the call number exists; the looked-up ID is discarded and
				// the same number is returned.
				HelperService.getIDByCode("CONTACT", "CALLNUMBER", "CONTACT_ID", callNumber);
			} catch (ServerArchipelException aae) {
				throw new RestPreconditionFailedException("CTC054");
			}
		} else {
			throw new RestBadRequestException("CTC053");
		}
		return callNumber;
	}
	
	/**
	 * Get all the follow up notes available for a particular call number
	 * 
	 * @param paginationRequestParamDTO the information about the pagination
	 * @param contactNumber             the contact call number
	 * @return the list of follow up notes with the fields ContactFollowUpNoteDTO
	 *        
	 * @throws ServerArchipelException
	 */
	
	public PaginableList<ContactFollowUpNoteDTO> getFollowUpNotes(PaginationRequestParamDTO paginationRequestParamDTO,
			Long contactNumber) throws ServerArchipelException {

		return pdContactFollowUpNoteRest.getFollowUpNotesByContactNumber(paginationRequestParamDTO, contactNumber);
	}

	/**
	 * Adds a follow up note to an existing follow up.
	 *
	 * @param addContactFollowUpNoteRequestDTO 
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	public GatewayResponseDTO addFollowUpNote(AddContactFollowUpNoteRequestDTO addContactFollowUpNoteRequestDTO)
			throws Exception {

		 if (addContactFollowUpNoteRequestDTO.getContactNumber() == null)
             throw new RestBadRequestException("CTC053");
       
         if(ABSStringUtils.isEmpty(addContactFollowUpNoteRequestDTO.getNote()))
             throw new RestBadRequestException("CTC052");
            
         Contact contact;
         try {
             // An unknown call number is reported as a bad request here, with the same code that
             // validateCallNumber raises as a failed precondition.
             contact = new Contact(HelperService.getIDByCode("CONTACT", "CALLNUMBER", "CONTACT_ID", addContactFollowUpNoteRequestDTO.getContactNumber()));
         } catch (Exception e) {
             throw new RestBadRequestException("CTC054");
         }
         
         // The stored notes are loaded before the new note is created, and the new note is
         // appended by hand. The summary column is then rebuilt from the full list and cut to 4000
         // characters.
         List<ContactFollowUpNote> contactFollowUpNotes = pdContactFollowUpNote.loadAll(contact.getID());
         
         ContactFollowUpNote contactFollowUpNote = getFollowUpNote(contact, addContactFollowUpNoteRequestDTO.getNote());
         pdContactFollowUpNote.create(contactFollowUpNote);
         contactFollowUpNotes.add(contactFollowUpNote);
        
         contact.setFollowUpNotesList(contactFollowUpNotes);
         
         String followUpNotes = contact.generateNewFollowUpNotesString();
         pdContact.updateColumn("CONTACT", "FOLLOWUPNOTES", contact.getID(), restServicesCommonMethods.truncateIfTooLong(followUpNotes, 4000));
        
		GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
		// Set the gatewayResponseDTO.s error code to the success error code OK.
		gatewayResponseDTO.setErrorCode("OK");
		return gatewayResponseDTO;
	}
	
	
	
	/**
	 * Modify the follow-up note for an existing follow-up.
	 * 
	 * @param modifyContactFollowUpNoteRequestDTO
	 * @return GatewayResponseDTO
	 * @throws Exception
	 */
	
	public GatewayResponseDTO modifyFollowUpNote(ModifyContactFollowUpNoteRequestDTO modifyContactFollowUpNoteRequestDTO)
            throws Exception {
        
        // A missing or non-positive note ID is rejected with CTC056 before the note text is
        // checked.
        if(modifyContactFollowUpNoteRequestDTO.getContactFollowUpID() != null && modifyContactFollowUpNoteRequestDTO.getContactFollowUpID() > 0) {
       
        if(ABSStringUtils.isEmpty(modifyContactFollowUpNoteRequestDTO.getNote()))
            throw new RestBadRequestException("CTC052");
        
        Contact contact;
        try {        
            // The contact is found through the note's own ID, so the request needs no call number.
            contact = new Contact(HelperService.getIDByCode("CONTACTFOLLOWUPNOTE", "CONTACTFOLLOWUPNOTE_ID", "CONTACT_ID", modifyContactFollowUpNoteRequestDTO.getContactFollowUpID()));
        } catch (Exception e) {
            throw new RestBadRequestException("CTC057");
        }
        
         // The note text is updated before the notes are reloaded, so the rebuilt summary carries
         // the new text.
         pdContactFollowUpNote.updateColumn("CONTACTFOLLOWUPNOTE", "NOTE", modifyContactFollowUpNoteRequestDTO.getContactFollowUpID().longValue(), restServicesCommonMethods.truncateIfTooLong(modifyContactFollowUpNoteRequestDTO.getNote(), 4000));
         
         List<ContactFollowUpNote> contactFollowUpNotes = pdContactFollowUpNote.loadAll(contact.getID());
        
         contact.setFollowUpNotesList(contactFollowUpNotes);
         
         String followUpNotes = contact.generateNewFollowUpNotesString();
         pdContact.updateColumn("CONTACT", "FOLLOWUPNOTES", contact.getID(), restServicesCommonMethods.truncateIfTooLong(followUpNotes, 4000));

         
        GatewayResponseDTO gatewayResponseDTO = new GatewayResponseDTO();
        // Set the gatewayResponseDTO.s error code to the success error code OK.
        gatewayResponseDTO.setErrorCode("OK");
        return gatewayResponseDTO;
        
        } else {
            throw new RestBadRequestException("CTC056");
        }
    }

}
