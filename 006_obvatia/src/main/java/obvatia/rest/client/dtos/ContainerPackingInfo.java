package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ContainerPackingInfo {
}//class closure
