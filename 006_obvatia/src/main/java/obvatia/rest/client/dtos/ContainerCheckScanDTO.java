package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ContainerCheckScanDTO {
}//class closure
