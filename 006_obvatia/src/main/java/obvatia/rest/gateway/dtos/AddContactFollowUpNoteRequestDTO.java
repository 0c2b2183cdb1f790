package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddContactFollowUpNoteRequestDTO {
}//class closure
