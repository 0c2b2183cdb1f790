package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ContainerPackingProcessingDetails {
}//class closure
