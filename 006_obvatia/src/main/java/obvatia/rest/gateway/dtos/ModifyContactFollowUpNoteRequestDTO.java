package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyContactFollowUpNoteRequestDTO {
}//class closure
