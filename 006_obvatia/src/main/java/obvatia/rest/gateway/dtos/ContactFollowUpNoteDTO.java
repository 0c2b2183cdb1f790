package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactFollowUpNoteDTO {
}//class closure
