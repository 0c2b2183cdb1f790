package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class PackingNoteAndWeighingDetailsDTO {
}//class closure
