package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ConsignmentNoteGenerationInfoDTO {
}//class closure
