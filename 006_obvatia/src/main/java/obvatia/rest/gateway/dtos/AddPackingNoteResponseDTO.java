package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddPackingNoteResponseDTO {
}//class closure
