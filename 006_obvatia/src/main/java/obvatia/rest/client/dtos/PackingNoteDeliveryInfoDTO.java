package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class PackingNoteDeliveryInfoDTO {
}//class closure
