/*
 * Exposes contact data under /gateway/contacts as REST endpoints for contact person function
 * types, customer contact persons, contact categories, contacts and their follow-up notes. Each
 * handler only adapts HTTP input: it turns query parameters into a PaginationRequestParamDTO or
 * passes the request body through, calls the single injected ContactRestService, and wraps the
 * result with a status code. All read endpoints share one cursor scheme, where sinceTimestamp
 * defaults to 1970-01-01T01:00, cursor to 0 and limit to 500, so a first call with no parameters
 * starts from the earliest data. Handlers that change data add @AbsTransactional(doCommit = true)
 * on top of the class-level @AbsTransactional.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.AddContactFollowUpNoteRequestDTO;
import obvatia.rest.gateway.dtos.AddContactRequestDTO;
import obvatia.rest.gateway.dtos.ContactCategoryTypeDTO;
import obvatia.rest.gateway.dtos.ContactFollowUpNoteDTO;
import obvatia.rest.gateway.dtos.ContactPersonFunctionTypeDTO;
import obvatia.rest.gateway.dtos.ContactPersonRequestDTO;
import obvatia.rest.gateway.dtos.DeleteContactPersonRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetContactTypeDTO;
import obvatia.rest.gateway.dtos.ModifyContactFollowUpNoteRequestDTO;
import obvatia.rest.gateway.dtos.ModifyContactRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.RemoveContactRequestDTO;
import obvatia.rest.gateway.dtos.RetrieveOrRemoveContactTypeDTO;
import obvatia.rest.gateway.dtos.customer.ContactPersonInfoDTO;
import obvatia.rest.gateway.service.ContactRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("ContactControllerForAPIGateway")
@RequestMapping(value = "/gateway/contacts")
@AbsTransactional
public class ContactController implements GenericController {

  /**
   * All business work happens in this service, and the controller keeps no state of its own
   * between requests.
   */
  @Autowired
  private ContactRestService contactService;

  //CUSTOMER / CONTACTS RESOURCE

  @Operation(summary = "Used to retrieve a paginable list of contact person function types", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., "
      + "/contacts/contactPersonFunctions?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
  @GetMapping(path = "/contactPersonFunctions")
  public ResponseEntity<PaginableList<ContactPersonFunctionTypeDTO>> getContactPersonFunction(
      @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
      @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
      @RequestParam(required = false) String languageCode) throws Exception {
    // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, so the same
    // sinceTimestamp string maps to different instants on servers in different zones. The optional
    // languageCode is null when omitted and is passed on unchanged.
    return new ResponseEntity<PaginableList<ContactPersonFunctionTypeDTO>>(contactService.getContactPersonFunction(languageCode, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)),
        HttpStatus.OK);
  }

  /**
   * Unlike the other reads, this handler returns the PaginableList itself rather than a
   * ResponseEntity. Spring serializes it with its default 200 status, so clients see the same
   * result as with the wrapped variants.
   */
  @Operation(summary = "Get customer contact persons of modified customers/contact persons since {sinceTimestamp}", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., "
      + "/contacts/contactPersons?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
  @GetMapping(path = "/contactPersons")
  public PaginableList<ContactPersonInfoDTO> getCustomerContactPersons(
      @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
      @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit) throws ServerArchipelException {
    // Takes no language code, so the pagination object is the only input the service receives.
    return contactService.getCustomerContactPersons(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit));
  }

  /**
   * The body goes straight to the service. A successful add answers 201 Created, while modify and
   * delete on the same path answer 200 with the same GatewayResponseDTO type.
   */
  @Operation(summary = "Used to add a contact person")
  @PostMapping(path = "/contactPersons")
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> addContactPerson(@RequestBody ContactPersonRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.addContactPerson(request), HttpStatus.CREATED);
  }

  /**
   * Shares the /contactPersons path with add and delete, and is selected only by the PATCH method.
   */
  @Operation(summary = "Used to modify a contact person")
  @PatchMapping(path = "/contactPersons")
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> modifyContactPerson(@RequestBody ContactPersonRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.modifyContactPerson(request), HttpStatus.OK);
  }

  /**
   * Uses DELETE with a DeleteContactPersonRequestDTO request body, so clients must send a JSON
   * body with the DELETE call instead of an id in the path.
   */
  @Operation(summary = "Used to delete a contact person")
  @DeleteMapping(path = "/contactPersons")
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> removeContactPerson(@RequestBody DeleteContactPersonRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.removeContactPerson(request), HttpStatus.OK);
  }

  //Contact
  @Operation(summary = "Used to retrieve a paginable list of contact categories", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., "
      + "/contacts/contactCategories?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
  @GetMapping(path = "/contactCategories")
  public ResponseEntity<PaginableList<ContactCategoryTypeDTO>> getContactCategory(
      @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
      @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
      @RequestParam(required = false) String languageCode) throws Exception {
    // Follows the same pattern as the function-type handler: an optional languageCode comes first,
    // then the pagination object.
    return new ResponseEntity<PaginableList<ContactCategoryTypeDTO>>(contactService.getContactCategory(languageCode, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
  }

  @Operation(summary = "Used to retrieve a paginable list of contacts", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., "
      + "/contacts?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
  @GetMapping
  public ResponseEntity<PaginableList<GetContactTypeDTO>> getContact(
      @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
      @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit, @RequestParam(required = false) Long callNumber, @RequestParam String username) throws Exception {
    // A GET has no body, so the filter is assembled from query parameters into a
    // RetrieveOrRemoveContactTypeDTO. Pagination travels to the service as a separate argument.
    RetrieveOrRemoveContactTypeDTO request = new RetrieveOrRemoveContactTypeDTO();
    // callNumber is null when the client omits it, and the service receives that null as is.
    request.setCallNumber(callNumber);
    request.setUserName(username);
    return new ResponseEntity<PaginableList<GetContactTypeDTO>>(contactService.getContact(request, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
  }

  /**
   * Contact add, modify and delete all use the root path and are told apart only by HTTP method.
   * Add answers 201 Created.
   */
  @Operation(summary = "Used to add a contact")
  @PostMapping
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> addContact(@RequestBody AddContactRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.addContact(request), HttpStatus.CREATED);
  }

  /**
   * Modify takes its own ModifyContactRequestDTO rather than the add DTO and answers 200.
   */
  @Operation(summary = "Used to modify a contact")
  @PatchMapping
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> modifyContact(@RequestBody ModifyContactRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.modifyContact(request), HttpStatus.OK);
  }

  /**
   * As with contact persons, delete expects the RemoveContactRequestDTO in the body of the DELETE
   * request.
   */
  @Operation(summary = "Used to delete a contact")
  @DeleteMapping
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> removeContact(@RequestBody RemoveContactRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.removeContact(request), HttpStatus.OK);
  }

  //Follow up Notes

  @Operation(summary = "Used to retrieve a paginable list of follow up notes for contact number", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., "
      + "/contacts/followUpNotes/100200?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
  @GetMapping(path = "/followUpNotes/{contactNumber}")
  public ResponseEntity<PaginableList<ContactFollowUpNoteDTO>> getFollowUpNotes(@PathVariable(name = "contactNumber") long contactNumber,
      @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
      @Parameter(description = "Last cursor value returned Ex: cursor=2534", name = "cursor") @RequestParam(defaultValue = "0") long cursor,
      @Parameter(description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500", name = "limit") @RequestParam(defaultValue = "500") int limit)
      throws ServerArchipelException {
    // contactNumber is a primitive long, so a non-numeric path segment fails conversion and never
    // reaches this line. The service takes pagination first and contactNumber second, the reverse
    // of the language-code handlers' argument order.
    return new ResponseEntity<PaginableList<ContactFollowUpNoteDTO>>(contactService.getFollowUpNotes(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), contactNumber),
        HttpStatus.OK);
  }

  /**
   * Follow-up notes are created on /followUpNotes without a contact number in the path, so the
   * contact is identified only through the body DTO. A successful add answers 201.
   */
  @Operation(summary = "Used to add a follow up note")
  @PostMapping(path = "/followUpNotes")
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> addFollowUpNote(@RequestBody AddContactFollowUpNoteRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.addFollowUpNote(request), HttpStatus.CREATED);
  }

  /**
   * Shares the /followUpNotes path with add and differs only by using PATCH and a modify-specific
   * DTO.
   */
  @Operation(summary = "Used to modify a follow up note")
  @PatchMapping(path = "/followUpNotes")
  @AbsTransactional(doCommit = true)
  public ResponseEntity<GatewayResponseDTO> modifyFollowUpNote(@RequestBody ModifyContactFollowUpNoteRequestDTO request) throws Exception {
    return new ResponseEntity<GatewayResponseDTO>(contactService.modifyFollowUpNote(request), HttpStatus.OK);
  }

}
