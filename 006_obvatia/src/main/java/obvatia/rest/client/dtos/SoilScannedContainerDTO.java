package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class SoilScannedContainerDTO {
}//class closure
