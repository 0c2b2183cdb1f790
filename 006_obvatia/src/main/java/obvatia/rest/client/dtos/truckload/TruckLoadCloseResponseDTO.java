package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class TruckLoadCloseResponseDTO {
}//class closure
