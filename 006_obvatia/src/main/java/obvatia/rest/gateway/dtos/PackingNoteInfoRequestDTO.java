package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class PackingNoteInfoRequestDTO {
}//class closure
