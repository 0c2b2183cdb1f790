package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class DeliveryNoteDetailsForMoveContainer {
}//class closure
