package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class CreateManualDeliveryNoteDTO {
}//class closure
